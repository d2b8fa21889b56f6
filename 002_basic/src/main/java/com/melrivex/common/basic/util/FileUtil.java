package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.io.SafeObjectInputStream;
import com.melrivex.common.basic.io.UnicodeReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to handle files
 */
public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Read once at class load; decides whether '/' also counts as a separator.
     */
    private static final String osName = System.getProperties().get("os.name").toString().toLowerCase();
    private static final boolean isWindows;

    static {
        isWindows = osName.contains("windows");
    }

    /**
     * Judge whether fileName is an existing directory
     *
     * @param path file name to be judged
     * @return whether fileName is an existing directory
     */
    public static boolean dirExists(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return (dir.exists() && dir.isDirectory());
    }

    /**
     * Judge whether fileName is an existing file
     *
     * @param path file name to be judged
     * @return whether fileName is an existing file
     */
    public static boolean fileExists(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return (file.exists() && file.isFile());
    }

    /**
     * Delete file
     *
     * @param file file to be deleted
     */
    public static void deleteFile(File file) {
        file.setWritable(true);
        file.delete();
    }

    /**
     * Delete file
     *
     * @param fileName path of file to be deleted
     */
    public static void deleteFile(String fileName) {
        deleteFile(new File(fileName));
    }

    /**
     * Delete file without throwing any exception
     *
     * @param fileName path of file to be deleted
     */
    public static void deleteFileSilently(String fileName) {
        deleteFileSilently(new File(fileName));
    }

    /**
     * Delete file without throwing any exception
     *
     * @param file file to be deleted
     */
    public static void deleteFileSilently(File file) {
        try {
            if (file != null && file.exists()) {
                deleteFile(file);
            }
        } catch (Exception e) {
            logger.error("Failed to delete file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Delete directory
     *
     * @param dirName path of directory to be deleted
     */
    public static void deleteDirectory(String dirName) {
        File dir = new File(dirName);
        // listFiles returns null when the path is not a readable directory, which throws here; the
        // silent variant swallows it.
        for (File sub : dir.listFiles()) {
            if (sub.isDirectory()) {
                deleteDirectory(sub.getAbsolutePath());
            } else {
                // The write flag is cleared first so read-only entries can be removed; a failed
                // delete is ignored.
                sub.setWritable(true);
                sub.delete();
            }
        }
        // The directory is deleted only after its contents, since a non-empty directory cannot be
        // deleted.
        dir.setWritable(true);
        dir.delete();
    }

    /**
     * Delete directory without throwing any exception
     *
     * @param dirName path of directory to be deleted
     */
    public static void deleteDirectorySilently(String dirName) {
        try {
            deleteDirectory(dirName);
        } catch (Exception e) {
        }
    }

    /**
     * Copy file to another file
     *
     * @param src  path of file to be copied
     * @param dest path of copied file
     */
    public static void copyFile(String src, String dest) {
        copyFile(new File(src), new File(dest));
    }

    /**
     * Copy file to another file
     *
     * @param src  file to be copied
     * @param dest copied file
     */
    public static void copyFile(File src, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel cin = null;
        FileChannel cout = null;
        try {
            // Parent directories are created and a read-only target is made writable before it is
            // opened.
            prepareFileForWriting(dest);
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            cin = in.getChannel();
            cout = out.getChannel();
            // transferFrom copies the whole source from offset 0 in one call; the channels are
            // closed before their streams.
            cout.transferFrom(cin, 0, cin.size());
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(cin, cout);
            Closer.close(in, out);
        }
    }

    /**
     * Copy directory to another directory
     *
     * @param src  directory to be copied
     * @param dest copied directory
     */
    public static void copyDirectory(String src, String dest) {
        copyDirectory(src, dest, null);
    }

    /**
     * Copy directory to another directory
     *
     * @param src      directory to be copied
     * @param dest     copied directory
     * @param callback callback
     */
    public static void copyDirectory(String src, String dest, FileCopyCallback callback) {
        // The target directory is created even when the callback rejects every entry.
        new File(dest).mkdirs();
        for (File file : new File(src).listFiles()) {
            String origin = file.getAbsolutePath();
            String target = joinPath(dest, file.getName());
            // A rejected directory is skipped with everything under it.
            if (callback != null && !callback.canCopy(origin, target)) {
                continue;
            }
            if (file.isDirectory()) {
                copyDirectory(origin, target, callback);
            } else {
                copyFile(origin, target);
            }
        }
    }

    /**
     * Join all parts of path
     *
     * @param parts parts of a path
     * @return joined path
     */
    public static String joinPath(String... parts) {
        // Parts are joined with the platform separator; empty parts and parts that trim to nothing
        // are skipped, so ("a", "", "/b/") gives "a/b" on Unix.
        StringBuilder sb = new StringBuilder();
        // On Windows a forward slash is trimmed as a second separator kind; elsewhere null leaves
        // only the platform separator.
        Character secondarySeparatorChar = SystemUtil.isWindows() ? '/' : null;
        for (String part : parts) {
            if (StringUtil.isEmpty(part)) {
                continue;
            }
            if (sb.length() == 0) {
                String s = StringUtil.rtrim(part, File.separatorChar, secondarySeparatorChar);
                // A first part made only of separators trims to empty; when it is absolute it is
                // kept as the root, so ("/", "usr") gives "/usr" rather than "usr".
                boolean isUnixRoot = new File(part).isAbsolute() && StringUtil.isEmpty(s);
                part = isUnixRoot ? File.separator : s;
            } else {
                // Later parts lose both leading and trailing separators, so one separator sits
                // between parts however the inputs were written.
                part = StringUtil.trim(part, File.separatorChar, secondarySeparatorChar);
            }
            if (!StringUtil.isEmpty(part)) {
                // A kept root already ends with the separator, so none is added after it.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                    sb.append(File.separatorChar);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Search files with specified file name under the directory path
     * 
     * @param path the directory path
     * @param fileName the specified file name
     * @return array of files, may be empty when no file found
     */
    public static File[] search(String path, String fileName) {
        List<File> files = new ArrayList<File>();
        search(new File(path), fileName, false, files);
        return ArrayUtil.toArray(File.class, files);
    }

    /**
     * Search files with specified file name under the directory path, ignoring the file name case
     * 
     * @param path the directory path
     * @param fileName the specified file name
     * @return array of files, may be empty when no file found
     */
    public static File[] searchIgnoreCase(String path, String fileName) {
        List<File> files = new ArrayList<File>();
        search(new File(path), fileName, true, files);
        return ArrayUtil.toArray(File.class, files);
    }

    /**
     * Search files with specified file name under the directory recursively
     * 
     * @param directory the directory path
     * @param fileName the specified file name
     * @param ignoreCase whether to ignore the file name case
     * @param result list of searched files
     */
    private static void search(File directory, String fileName, boolean ignoreCase, List<File> result) {
        try {
            List<File> subDirs = new ArrayList<File>();
            // Every level's matches are added before descending, so shallower matches come first;
            // any failure, such as an unreadable directory, ends that branch silently.
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    subDirs.add(file);
                }

                String s = file.getName();
                // Directories whose name matches are returned as well as files.
                if ((ignoreCase && s.equalsIgnoreCase(fileName)) || (!ignoreCase && s.equals(fileName))) {
                    result.add(file);
                }
            }

            for (File subDir : subDirs) {
                search(subDir, fileName, ignoreCase, result);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read content of a text file
     *
     * @param fileName name of the text file
     * @return content of the text file
     */
    public static String readTextFile(String fileName) {
        return readTextFile(new File(fileName));
    }

    /**
     * Read content of a text file
     *
     * @param file the text file
     * @return content of the text file
     */
    public static String readTextFile(File file) {
        try {
            return readTextFile(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, e, file.getAbsolutePath());
        }
    }

    /**
     * Read content of a text file
     *
     * @param in input stream of the text file 
     * @return content of the text file
     */
    public static String readTextFile(InputStream in) {
        // The reader closes the given stream; UnicodeReader picks the charset for the content.
        try (BufferedReader reader = new BufferedReader(new UnicodeReader(in))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int count = 0;
            // Reads in 4096-char chunks until end of stream.
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, e);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        }
    }

    /**
     * Write string to a text file
     *
     * @param fileName name of the text file
     * @param content  text to write to the file
     */
    public static void writeTextFile(String fileName, String content) {
        writeTextFile(new File(fileName), content, null);
    }

    /**
     * Write string to a text file
     *
     * @param fileName name of the text file
     * @param content  text to write to the file
     * @param charsetName charset
     */
    public static void writeTextFile(String fileName, String content, String charsetName) {
        writeTextFile(new File(fileName), content, charsetName);
    }

    /**
     * Write string to a text file
     *
     * @param file    the text file
     * @param content the text to write to the file
     */
    public static void writeTextFile(File file, String content) {
        writeTextFile(file, content, null);
    }

    /**
     * Write string to a text file
     *
     * @param file    the text file
     * @param content the text to write to the file
     * @param charsetName charset
     */
    public static void writeTextFile(File file, String content, String charsetName) {
        try {
            prepareFileForWriting(file);
            writeTextFile(new FileOutputStream(file), content, charsetName);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        }
    }

    /**
     * Write string to a text file
     *
     * @param out     output stream of the text file
     * @param content the text to write to the file
     */
    public static void writeTextFile(OutputStream out, String content) {
        writeTextFile(out, content, null);
    }

    /**
     * Write string to a text file
     *
     * @param out     output stream of the text file
     * @param content the text to write to the file
     * @param charsetName charset
     */
    public static void writeTextFile(OutputStream out, String content, String charsetName) {
        BufferedWriter writer = null;
        try {
            // Without a charset name the platform default charset is used.
            if (charsetName == null) {
                writer = new BufferedWriter(new OutputStreamWriter(out));
            } else {
                writer = new BufferedWriter(new OutputStreamWriter(out, charsetName));
            }
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            // Closing the writer and then the stream ensures the caller's stream is always closed,
            // even on failure.
            Closer.close(writer);
            Closer.close(out);
        }
    }

    /**
     * Read binary file
     *
     * @param fileName name of the binary file
     * @return byte array of the binary file
     */
    public static byte[] readBinaryFile(String fileName) {
        return readBinaryFile(new File(fileName));
    }

    /**
     * Read binary file
     *
     * @param file binary file
     * @return byte array of the binary file
     */
    public static byte[] readBinaryFile(File file) {
        try {
            return readBinaryFile(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, e, file.getAbsolutePath());
        }
    }

    /**
     * Read binary file
     *
     * @param in input stream of the binary file
     * @return byte array of the binary file
     */
    public static byte[] readBinaryFile(InputStream in) {
        ByteArrayOutputStream out = null;
        try {
            // The given stream is always closed in the finally block, wrapped or not.
            if (!(in instanceof BufferedInputStream)) {
                in = new BufferedInputStream(in);
            }
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(in, out);
        }
    }

    /**
     * Write byte array to a binary file
     *
     * @param fileName name of the binary file
     * @param content  byte array to be written in the binary file
     */
    public static void writeBinaryFile(String fileName, byte[] content) {
        writeBinaryFile(new File(fileName), content);
    }

    /**
     * Write byte array to a binary file
     *
     * @param file    the binary file
     * @param content byte array to be written in the binary file
     */
    public static void writeBinaryFile(File file, byte[] content) {
        try {
            prepareFileForWriting(file);
            writeBinaryFile(new FileOutputStream(file), content);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        }
    }

    /**
     * Write byte array to a binary file
     *
     * @param out     output stream of the binary file
     * @param content byte array to be written in the binary file
     */
    public static void writeBinaryFile(OutputStream out, byte[] content) {
        try {
            if (!(out instanceof BufferedOutputStream)) {
                out = new BufferedOutputStream(out);
            }
            // Buffered bytes reach the file only through close in the finally block.
            out.write(content);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(out);
        }
    }

    /**
     * Write input stream to a binary file
     *
     * @param fileName name of the binary file
     * @param in       input stream to be written in the binary file
     */
    public static void writeBinaryFile(String fileName, InputStream in) {
        writeBinaryFile(new File(fileName), in);
    }

    /**
     * Write input stream to a binary file
     *
     * @param file     the binary file
     * @param in input stream to be written in the binary file
     */
    public static void writeBinaryFile(File file, InputStream in) {
        try {
            prepareFileForWriting(file);
            writeBinaryFile(new FileOutputStream(file), in);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        }
    }

    /**
     * Write input stream to a binary file
     *
     * @param out      output stream of the binary file
     * @param in input stream to be written in the binary file
     */
    public static void writeBinaryFile(OutputStream out, InputStream in) {
        copyStream(in, out);
    }

    /**
     * Copy input stream to output stream
     *
     * @param in      input stream to be copied
     * @param out     copied output stream
     */
    public static void copyStream(InputStream in, OutputStream out) {
        // Both streams are closed at the end, so callers cannot reuse them.
        try {
            if (!(in instanceof BufferedInputStream)) {
                in = new BufferedInputStream(in);
            }
            if (!(out instanceof BufferedOutputStream)) {
                out = new BufferedOutputStream(out);
            }

            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(in, out);
        }
    }

    /**
     * Read an object from an object file
     *
     * @param fileName name of the object file
     * @return the object read from the file
     * @deprecated use {@link #readObjectFile(String fileName, Class<T> cls)}
     */
    @Deprecated
    public static <T> T readObjectFile(String fileName) {
        return readObjectFile(new File(fileName), null);
    }

    /**
     * Read an object from an object file
     *
     * @param fileName name of the object file
     * @param cls prepared classes that allowed to load
     * @return the object read from the file
     */
    public static <T> T readObjectFile(String fileName, Class<T> cls) {
        return readObjectFile(new File(fileName), cls);
    }

    /**
     * Read an object from an object file
     *
     * @param file the object file
     * @return the object read from the file
     * @deprecated use {@link #readObjectFile(File file, Class<T> cls)}
     */
    @Deprecated
    public static <T> T readObjectFile(File file) {
        return readObjectFile(file, null);
    }

    /**
     * Read an object from an object file
     *
     * @param file the object file
     * @param cls prepared classes that allowed to load
     * @return the object read from the file
     */
    public static <T> T readObjectFile(File file, Class<T> cls) {
        try {
            return readObjectFile(new FileInputStream(file), cls);
        } catch (FileNotFoundException e) {
            throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, e, file.getAbsolutePath());
        }
    }

    /**
     * Read an object from an object file
     *
     * @param in input stream of the object file
     * @param cls prepared classes that allowed to load
     * @return the object read from the file
     */
    public static <T> T readObjectFile(InputStream in, Class<T> cls) {
        SafeObjectInputStream sois = null;
        try {
            // A null class means no allowed type is given to SafeObjectInputStream.
            sois = new SafeObjectInputStream(in, cls);
            return (T) sois.readObject();
        } catch (FileNotFoundException e) {
            throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, e);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } catch (ClassNotFoundException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_CLASS_NOT_FOUND, e);
        } finally {
            Closer.close(sois, in);
        }
    }
    
    /**
     * Read an object from an object file
     *
     * @param in input stream of the object file
     * @return the object read from the file
     * @deprecated use {@link #readObjectFile(InputStream, Class)}
     */
    @Deprecated
    public static <T> T readObjectFile(InputStream in) {
        return readObjectFile(in, null);
    }

    /**
     * Write an object to an object file
     *
     * @param fileName name of the object file
     * @param object   the object
     */
    public static void writeObjectFile(String fileName, Object object) {
        writeObjectFile(new File(fileName), object);
    }

    /**
     * Write an object to an object file
     *
     * @param file   the object file
     * @param object the object
     */
    public static void writeObjectFile(File file, Object object) {
        try {
            prepareFileForWriting(file);
            writeObjectFile(new FileOutputStream(file), object);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        }
    }

    /**
     * Write an object to an object file
     *
     * @param out    output stream of the object file
     * @param object the object
     */
    public static void writeObjectFile(OutputStream out, Object object) {
        try {
            // An existing ObjectOutputStream is reused so no second stream header is written.
            if (!(out instanceof ObjectOutputStream)) {
                out = new ObjectOutputStream(out);
            }
            ((ObjectOutputStream) out).writeObject(object);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(out);
        }
    }

    /**
     * Extract file name from absolute path
     *
     * @param path absolute path
     * @return extracted file name
     */
    public static String extractFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Extract file extension from absolute path
     *
     * @param path absolute path
     * @return extracted file extension
     */
    public static String extractFileExtension(String path) {
        String fileName = new File(path).getName();
        int index = fileName.lastIndexOf(".");
        // Only the last dot counts, so "a.tar.gz" gives "gz"; a name without a dot gives "".
        return index == -1 ? "" : fileName.substring(index + 1);
    }

    /**
     * Trim directory separators in the tail of a path string
     * <p/>
     * <pre>
     * Windows (for test):
     * "" =&gt; ""
     * "C:\Windows\" =&gt; "C:\Windows"
     * "C:\Windows\\" =&gt; "C:\Windows"
     *
     * *nix (for test):
     * "" =&gt; ""
     * "/" =&gt; "/"
     * "/usr/" =&gt; "/usr"
     * "/usr//" =&gt; "/usr"
     * "\\" =&gt; "\\"
     * </pre>
     *
     * @param path path string
     * @return trimmed path string
     */
    public static String trimTailSeparators(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        // The loop stops at length 1, so a path that is only separators keeps its first character,
        // e.g. "//" gives "/".
        while (end > 1) {
            char c = path.charAt(end - 1);
            if (!FileUtil.isFileSeparator(c)) {
                // The original string is returned unchanged when nothing was trimmed.
                return end == path.length() ? path : path.substring(0, end);
            }
            end--;
        }
        return path.substring(0, end);
    }

    private static boolean isFileSeparator(char c) {
        if (isWindows) {
            return c == File.separatorChar || c == '/';
        }
        return c == File.separatorChar;
    }

    // Prepare directory and file for writing 
    private static void prepareFileForWriting(File file) {
        // Create directory to avoid failure on writing
        File directory = file.getParentFile();
        // The parent is null for a bare file name, which needs no directory.
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }

        // Change the readOnly attribute to avoid failure on writing
        if (file.exists() && !file.canWrite()) {
            file.setWritable(true);
        }
    }

    /**
     * Returns whether folder "ancestor" is ancestor of folder "descendant",
     * comparing the absolute paths case-sensitively
     *
     * @param ancestor path of the possible ancestor folder
     * @param descendant path of the possible descendant folder
     * @return whether "ancestor" is ancestor of "descendant"
     */
    public static boolean isAncestor(String ancestor, String descendant) {
        return isAncestor(new File(ancestor), new File(descendant));
    }

    public static boolean isAncestor(File ancestor, File descendant) {
        String s1 = ancestor.getAbsolutePath();
        String s2 = descendant.getAbsolutePath();
        // The separator is appended so "/a" is not taken as an ancestor of "/ab"; a path is never
        // its own ancestor. A root such as "/" already ends with it.
        return !s2.equals(s1) && s2.startsWith(s1.endsWith(File.separator) ? s1 : s1 + File.separator);
    }

    /**
     * File copy callback
     */
    public interface FileCopyCallback {
        boolean canCopy(String src, String dest);
    }
}
