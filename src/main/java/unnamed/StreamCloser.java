package unnamed;

import java.io.Closeable;

public final class StreamCloser {
    // Closes the stream after a failure; a failure to close is kept as suppressed by the first.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
