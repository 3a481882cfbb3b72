package files;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Pieces of file paths and URLs: the name, the base name (name without extension), the
 * extension (without the dot), the parent directory. Both '/' and '\' separate path segments; for
 * URLs ("scheme://...") the query and fragment are left out.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The last segment, e.g. "b.mp4" for "/a/b.mp4".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String clean = stripQuery(path);
        return clean.substring(lastSeparator(clean) + 1);
    }

    /**
     * The name without its extension, e.g. "b" for "/a/b.mp4".
     */
    public static String getBaseName(String path) {
        return removeExtension(getFileName(path));
    }


    /**
     * The name reduced to letters, digits, '.', '-' and '_', safe as a remote object key.
     */
    public static String getSafeName(String path) {
        String name = getFileName(path);
        return name == null ? null : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The extension without the dot, or "" when the name has none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String clean = stripQuery(path);
        int dot = extensionIndex(clean);
        return dot < 0 ? "" : clean.substring(dot + 1);
    }

    public static boolean hasExtension(String path, String extension) {
        return getExtension(path).equalsIgnoreCase(extension);
    }

    /**
     * The whole path without the extension of its last segment.
     */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        String clean = stripQuery(path);
        int dot = extensionIndex(clean);
        return dot < 0 ? clean : clean.substring(0, dot);
    }

    /**
     * The directory part including the trailing separator, e.g. "/a/" for "/a/b.mp4"; "" for a bare
     * name.
     */
    public static String getParentDir(String path) {
        if (path == null) {
            return null;
        }
        String clean = stripQuery(path);
        return clean.substring(0, lastSeparator(clean) + 1);
    }

    /**
     * The root part of the path: "/" for an absolute path, "" for a relative one.
     */
    public static String getPrefix(String path) {
        if (path == null) {
            return null;
        }
        return path.startsWith("/") || path.startsWith("\\") ? path.substring(0, 1) : "";
    }

    public static String concat(String basePath, String name) {
        return new File(basePath, name).getPath();
    }

    /**
     * The directory name under parent, created when missing.
     */
    public static String getSubDir(String parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * The MIME type known for the extension, or the wildcard type when it is unknown.
     */
    public static String getMimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).toLowerCase(Locale.ROOT));
        if (type == null && path != null) {
            type = URLConnection.guessContentTypeFromName(getFileName(path));
        }
        return type == null ? "*/*" : type;
    }

    private static String stripQuery(String path) {
        if (!path.contains("://")) {
            return path;
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return path.substring(0, end);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static int extensionIndex(String path) {
        int dot = path.lastIndexOf('.');
        return dot > lastSeparator(path) ? dot : -1;
    }
}
