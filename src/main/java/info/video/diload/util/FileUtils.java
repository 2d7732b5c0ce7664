package info.video.diload.util;

import java.io.File;

import info.video.diload.util.fileutil.SizeFormatter;

/**
 * Thin static wrappers over java.io.File for the list's file operations. Each one returns the
 * result of a single File call; listFiles and renameFile add guards around theirs.
 */
public class FileUtils {
    /**
     * The folder's files; an empty array when it can't be read.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A missing file has length 0, so it formats as a zero size rather than failing.
     */
    public static String getFormattedSize(File file) {
        return SizeFormatter.format(file.length());
    }

    public static long getLastModifiedTime(String path) {
        // Returns 0 when the file does not exist.
        return new File(path).lastModified();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Renames within the same folder. False when the new name is taken or the rename fails.
     */
    public static boolean renameFile(String path, String newName) {
        File file = new File(path);
        // A bare name with no parent folder gives a null parent, and File then resolves the target
        // relative to the working directory.
        File target = new File(file.getParentFile(), newName);
        // Checking exists first means an existing file is never replaced; the short-circuit skips
        // renameTo entirely in that case.
        return !target.exists() && file.renameTo(target);
    }

    public static boolean deleteFile(String path) {
        // False when the path is missing or is a non-empty folder.
        return new File(path).delete();
    }
}
