package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

// Reads the list written by ListCodec.encodeList.
public class ListObjectInputStream extends ObjectInputStream {
    public ListObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
