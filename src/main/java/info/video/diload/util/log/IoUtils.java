/*
 * A close helper for finally blocks, where a failing close must not hide an earlier exception.
 */
package info.video.diload.util.log;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        // Accepts null for a stream that never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
