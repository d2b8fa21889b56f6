/*
 * Exercises FileUtil and ZipUtil on real files in a JUnit temporary folder. It covers text files
 * whose charset comes from a byte-order mark, binary and serialized-object round trips, and
 * zipping a folder and then unzipping it. Failures are checked by the SystemException code they
 * carry, and by the cause where the cause matters.
 */
package com.melrivex.common.basic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAndZipTest {

    /**
     * JUnit makes a fresh folder before each test method and deletes it afterwards, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Puts the mark bytes in front of the text encoded in the given charset, so readTextFile gets
     * a mark followed by text in that charset.
     */
    private static byte[] withBom(byte[] bom, String text, String charset) throws Exception {
        return ArrayUtil.join(bom, text.getBytes(charset));
    }

    @Test
    public void textFilesPickTheCharsetFromTheirMark() throws Exception {
        // The leading and trailing slashes of "/sub/" and the empty part are expected to fold into
        // single separators, giving root + "/sub/a.txt".
        String path = FileUtil.joinPath(folder.getRoot().getPath(), "/sub/", "", "a.txt");
        assertEquals(folder.getRoot().getPath() + "/sub/a.txt", path);
        // Creates the "sub" folder before the write, so the test does not depend on writeTextFile
        // creating missing parents.
        new File(path).getParentFile().mkdirs();
        FileUtil.writeTextFile(path, "plain 中文");
        assertEquals("plain 中文", FileUtil.readTextFile(path));
        // The three streams start with the UTF-16BE, UTF-16LE and UTF-8 marks. The expected
        // strings show that the mark picks the charset and is left out of the result.
        assertEquals("utf16", FileUtil.readTextFile(new ByteArrayInputStream(withBom(new byte[] {(byte) 0xFE, (byte) 0xFF}, "utf16", "UTF-16BE"))));
        assertEquals("le 中", FileUtil.readTextFile(new ByteArrayInputStream(withBom(new byte[] {(byte) 0xFF, (byte) 0xFE}, "le 中", "UTF-16LE"))));
        assertEquals("bom", FileUtil.readTextFile(new ByteArrayInputStream(withBom(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, "bom", "UTF-8"))));
        // An empty stream is expected to give "", not null or an error.
        assertEquals("", FileUtil.readTextFile(new ByteArrayInputStream(new byte[0])));
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz", and a name without a
        // dot gives "".
        assertEquals("gz", FileUtil.extractFileExtension("/x/a.tar.gz"));
        assertEquals("", FileUtil.extractFileExtension("/x/README"));
        assertEquals("/", FileUtil.joinPath("/", ""));
        assertEquals("/usr", FileUtil.joinPath("/", "usr"));
        // A missing file is expected to surface as a SystemException coded FILE_NOT_FOUND, not as
        // a raw IOException.
        try {
            FileUtil.readTextFile(new File(folder.getRoot(), "none.txt").getPath());
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.FILE_NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void binaryAndObjectFiles() throws Exception {
        File bin = folder.newFile();
        // Byte 255 is negative as a Java byte, so this checks that no sign handling changes the
        // data.
        FileUtil.writeBinaryFile(bin, new byte[] {0, 1, (byte) 255});
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, FileUtil.readBinaryFile(bin));
        File obj = folder.newFile();
        FileUtil.writeObjectFile(obj, new Date(5));
        assertEquals(new Date(5), FileUtil.readObjectFile(obj, Date.class));
        try {
            // The file holds a Date, so asking for an ArrayList is expected to fail with code IO
            // and an InvalidClassException as the cause.
            FileUtil.readObjectFile(obj, ArrayList.class);
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.IO, e.getCode());
            assertTrue(e.getCause() instanceof InvalidClassException);
        }
    }

    @Test
    public void zipAFolderAndUnzipIt() throws Exception {
        File dir = folder.newFolder("top");
        new File(dir, "inner").mkdirs();
        FileUtil.writeTextFile(new File(dir, "a.txt"), "A");
        FileUtil.writeTextFile(new File(dir, "inner/b.txt"), "中文 B");
        String zip = new File(folder.getRoot(), "out.zip").getPath();
        // With the flag set to true, the checks below expect the entries to sit under "top/", the
        // zipped folder's own name.
        ZipUtil.zipDirectory(dir.getPath(), true, zip);
        File target = folder.newFolder("unzipped");
        ZipUtil.unzip(zip, target.getPath());
        assertEquals("A", FileUtil.readTextFile(new File(target, "top/a.txt")));
        assertEquals("中文 B", FileUtil.readTextFile(new File(target, "top/inner/b.txt")));
        byte[] data = "gzip me gzip me gzip me".getBytes("UTF-8");
        byte[] zipped = ZipUtil.zipBytes(data);
        // Checks the in-memory compression round trip, separate from zip files on disk.
        assertArrayEquals(data, ZipUtil.unzipBytes(zipped));
        assertFalse(FileUtil.fileExists(new File(target, "none").getPath()));
        try {
            // A plain text file is not an archive, so unzipping it is expected to give
            // ZIP_DECOMPRESS_FAILED.
            ZipUtil.unzip(new File(dir, "a.txt").getPath(), target.getPath());
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.ZIP_DECOMPRESS_FAILED, e.getCode());
        }
    }
}
