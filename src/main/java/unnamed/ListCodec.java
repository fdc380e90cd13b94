package unnamed;

import java.util.List;

// Turns a list of strings into a string and back.
public interface ListCodec {
    String encodeList(List source);

    List decodeList(String encoded);
}
