/*
 * Discards every written byte and only adds the byte count to bytesWritten; the ranged write
 * checks its offset and length first.
 */
package unnamed;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
    public long bytesWritten;

    @Override
    public final void write(byte[] b, int off, int len) {
        // The off + len < 0 test catches int overflow: off 1 and len Integer.MAX_VALUE wrap to a
        // negative sum that would pass the b.length test.
        if (off < 0 || off > b.length
                || len < 0 || off + len > b.length
                || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.bytesWritten += len;
    }

    @Override
    public final void write(byte[] b) {
        this.bytesWritten += b.length;
    }

    @Override
    public final void write(int b) {
        ++this.bytesWritten;
    }
}
