/*
 * Turns a byte count into a short readable size using 1024-based units.
 */
package info.video.diload.util.fileutil;

public class SizeFormatter {
    public static String format(long size) {
        if (size >= 1073741824) {
            return String.format("%.1f GB", (float) size / 1073741824.0f);
        } else if (size >= 1048576) {
            float mb = (float) size / 1048576.0f;
            // Above 100 the decimal is dropped: 157286400 bytes gives "150 MB", while 1572864
            // bytes gives "1.5 MB".
            return String.format(mb > 100.0f ? "%.0f MB" : "%.1f MB", mb);
        } else if (size >= 1024) {
            float kb = (float) size / 1024.0f;
            return String.format(kb > 100.0f ? "%.0f KB" : "%.1f KB", kb);
        } else {
            return String.format("%d B", size);
        }
    }
}
