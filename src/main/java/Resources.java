import java.io.IOException;
import java.io.InputStream;

/**
 * Where resources come from: the class whose getResourceAsStream opens the jar's files, and a
 * read-fully helper.
 */
public final class Resources {
    public static final Class loaderClass = "a".getClass();

    // Effect: reads exactly length bytes into the start of buffer, or throws at the end of the
    // stream.
    public static final void readBytes(final InputStream in, final byte[] buffer, final int length)
            throws IOException {
        int done = 0;
        while (done < length) {
            final int n = in.read(buffer, done, length - done);
            if (n < 0) {
                throw new IOException("EOF");
            }
            done += n;
        }
    }
}
