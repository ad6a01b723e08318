import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Files on the memory card through JSR-75; paths are kept without "file:///". */
public final class FileUtil {

    static FileConnection connect(String path) throws IOException {
        // Every helper opens its own READ_WRITE connection and closes it before returning. Only
        // openInput hands its connection on.
        return (FileConnection) Connector.open(ByteUtil.toFileUrl(path), Connector.READ_WRITE);
    }

    private static void close(FileConnection fc) {
        try {
            if (fc != null) fc.close();
        } catch (IOException e) {
        }
    }

    /**
     * Any failure, such as a bad URL or a refused permission, reads as false. False therefore does
     * not prove the file is missing.
     */
    public static boolean exists(String path) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            return fc.exists();
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    public static boolean isDirectory(String path) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            return fc.exists() && fc.isDirectory();
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /** Makes the folder (and its parents); true when it exists afterwards. */
    public static boolean ensureDir(String path) {
        // isDirectory is checked first because createDir returns false for a folder that already
        // exists.
        return isDirectory(path) || createDir(path);
    }

    /** Makes the folder; true only when it was made now. */
    public static boolean createDir(String path) {
        // The trailing slash marks a folder in JSR-75 URLs, and the parent search below skips past
        // it.
        if (!path.endsWith("/")) path = path.concat("/");
        // For "e:/a/b/" the slash before "b/" is at 5, so the parent is "e:/a/".
        int parent = path.lastIndexOf('/', path.length() - 2);
        // The recursion stops at the root. For "e:/a/" the parent slash is the first slash, so
        // nothing above is created. The result of the recursion is ignored, and a failed parent
        // makes the mkdir below fail.
        if (parent > 0 && path.indexOf('/') < parent && !isDirectory(path.substring(0, parent + 1)))
            createDir(path.substring(0, parent + 1));
        FileConnection fc = null;
        try {
            fc = connect(path);
            if (fc.exists()) return false;
            fc.mkdir();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    public static boolean createFile(String path) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            if (!fc.exists()) fc.create();
            // This returns true both when the file was made now and when it already existed.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    public static boolean deleteFile(String path) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            if (!fc.exists()) return false;
            fc.delete();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /** Empties the file when it exists. */
    public static void clearFile(String path) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            if (fc.exists()) fc.truncate(0);
        } catch (Exception e) {
        } finally {
            close(fc);
        }
    }

    /** Writes the file anew with data; true when written. */
    public static boolean writeFile(String path, byte[] data) {
        return write(path, data, false);
    }

    /** Adds data at the end of the file, making it when missing. */
    public static boolean appendFile(String path, byte[] data) {
        return write(path, data, true);
    }

    private static boolean write(String path, byte[] data, boolean append) {
        // Null data leaves the file untouched.
        if (data == null) return false;
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = connect(path);
            if (!fc.exists()) fc.create();
            else if (!append) fc.truncate(0);
            // Appending starts at the current size, which is 0 for a file just made.
            out = fc.openOutputStream(append ? fc.fileSize() : 0);
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
            close(fc);
        }
    }

    /** Opens the file for reading; size[0] gets its length. Null when it can't be read. */
    public static InputStream openInput(String path, int[] size) {
        FileConnection opened = null;
        try {
            final FileConnection fc = opened = connect(path);
            if (!fc.exists() || fc.isDirectory()) {
                close(fc);
                return null;
            }
            if (size != null) size[0] = (int) fc.fileSize();
            // The returned stream owns the connection, and closing it closes both. The caller must
            // close it.
            return new InputStream() {
                private final InputStream in = fc.openInputStream();

                public int read() throws IOException {
                    return in.read();
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    return in.read(b, off, len);
                }

                public int available() throws IOException {
                    return in.available();
                }

                public long skip(long n) throws IOException {
                    return in.skip(n);
                }

                public void close() throws IOException {
                    in.close();
                    fc.close();
                }
            };
        } catch (Exception e) {
            // The connection is closed here when the file was found but its stream failed.
            close(opened);   // e.g. its stream could not be opened
            return null;
        }
    }

    /** Renames the file at path to newName.ext in the same folder. */
    public static boolean renameFile(String path, String newName, String ext) {
        FileConnection fc = null;
        try {
            fc = connect(path);
            // rename takes a bare name, so the file stays in its folder. An existing target
            // throws, and this returns false.
            fc.rename(newName + "." + ext);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(fc);
        }
    }

    /** A name, without extension, that no file name.ext in dir has yet. */
    public static String uniqueName(String dir, String name, String ext) {
        String candidate = name;
        // The extension may be given with or without its dot.
        if (!ext.startsWith(".")) ext = ".".concat(ext);
        // Dir must end with "/". If "song.mp3" and "song(1).mp3" exist, the result is "song(2)".
        // Each probe opens a connection.
        for (int i = 1; exists(dir + candidate + ext); i++)
            candidate = name + "(" + i + ")";
        return candidate;
    }

    public static long getFreeSpace(String root) {
        FileConnection fc = null;
        try {
            fc = connect(root);
            return fc.availableSize();
        } catch (Exception e) {
            // A failure reads as 0 free bytes.
            return 0L;
        } finally {
            close(fc);
        }
    }

    /** The files of dir whose extension is one of exts ("jpg|png"); with withDir they carry the folder. */
    public final String[] listFiles(String dir, String exts, int withDir) {
        Vector found = new Vector();
        FileConnection fc = null;
        try {
            fc = connect(dir);
            if (fc.exists() && fc.isDirectory()) {
                // Pipes on both sides make the match exact and case-insensitive, so "mp" does not
                // match inside "mp3".
                String wanted = "|" + exts.toLowerCase() + "|";
                for (Enumeration e = fc.list(); e.hasMoreElements(); ) {
                    String name = (String) e.nextElement();
                    int dot = name.lastIndexOf('.');
                    // A dot at 0 or no dot at all excludes the name. Folder names end in "/", so
                    // their extension never matches.
                    if (dot > 0 && wanted.indexOf("|" + name.substring(dot + 1).toLowerCase() + "|") >= 0)
                        found.addElement(withDir == 1 ? dir + name : name);
                }
            }
        } catch (Exception e) {
        } finally {
            close(fc);
        }
        // A failure gives an empty array, never null.
        String[] files = new String[found.size()];
        found.copyInto(files);
        return files;
    }
}
