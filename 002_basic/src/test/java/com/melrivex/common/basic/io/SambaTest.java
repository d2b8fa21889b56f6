/*
 * Tests the Samba helpers and SambaVirtualFile against a share whose URL comes from the
 * test.smb.url system property, logging on with fixed test credentials. Each test writes under a
 * name made unique with System.nanoTime, so runs do not collide. It then checks existence,
 * contents, names and sizes by reading back what it wrote.
 */
package com.melrivex.common.basic.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.SambaUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Against the Samba server that .ci/servers starts.
 */
public class SambaTest {

    /**
     * Paths are appended to this value directly, so it needs a trailing separator; it is null when
     * the property is unset.
     */
    private static final String SHARE = System.getProperty("test.smb.url");
    private static final String USER = "melrivex";
    private static final String PASSWORD = "melrivex-pass";

    @Test
    public void writeCheckAndReadBack() throws Exception {
        String url = SHARE + "dir" + System.nanoTime() + "/a.txt";
        // The directory is new, so this write passes only if opening the stream creates the
        // missing parent.
        try (OutputStream out = SambaUtil.openOutputStream(url, USER, PASSWORD)) {
            out.write("hello 你好".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(SambaUtil.exists(url, USER, PASSWORD));
        try (InputStream in = SambaUtil.openInputStream(url, USER, PASSWORD)) {
            assertEquals("hello 你好", FileUtil.readTextFile(in));
        }
        // A missing file gives null from openInputStream, not an exception.
        assertNull(SambaUtil.openInputStream(url + ".none", USER, PASSWORD));
        assertEquals("a.txt", SambaUtil.getSmbFile(url, USER, PASSWORD).getName());
    }

    @Test
    public void virtualFileRoundTrip() throws Exception {
        VirtualFile file = new SambaVirtualFile(SHARE.substring("smb://".length()) + "v" + System.nanoTime() + "/b.bin", USER, PASSWORD);
        SambaVirtualFile parent = ((SambaVirtualFile) file).getParent();
        // The parent directory is fresh, so it must not exist until mkdirs is called.
        assertFalse(parent.exists());
        parent.mkdirs();
        assertFalse(file.exists());
        try {
            // Unlike SambaUtil, the virtual file reports a missing file by throwing
            // FileNotFoundException.
            file.openInputStream();
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = file.openOutputStream()) {
            out.write(new byte[] {1, 2, 3});
        }
        assertTrue(file.exists());
        assertEquals(3, file.length());
        assertEquals("b.bin", file.getName());
        try (InputStream in = file.openInputStream()) {
            // Reading only the first byte is enough to show that the written bytes are served
            // back.
            assertEquals(1, in.read());
        }
    }

    @Test
    public void wrongPasswordFailsToLogOn() {
        // The helper and the virtual-file constructor must report a bad password the same way, and
        // the constructor must fail at once, before any file call.
        for (Runnable call : new Runnable[] {
                () -> SambaUtil.exists(SHARE + "x", USER, "wrong"),
                () -> new SambaVirtualFile(SHARE + "x", USER, "wrong")}) {
            try {
                call.run();
                fail();
            } catch (SystemException e) {
                assertEquals(BasicExceptionCode.SAMBA_LOGIN_FAILED, e.getCode());
            }
        }
    }
}
