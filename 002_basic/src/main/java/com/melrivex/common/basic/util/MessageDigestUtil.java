/*
 * Computes message digests of byte arrays, strings or files with a JDK MessageDigest algorithm
 * named by the caller, such as the MD5 and SHA1 constants, and can Base64-encode the result. Each
 * call gets a fresh MessageDigest, so no digest state is shared between calls or threads. An
 * unknown algorithm prints its stack trace and throws SystemException UNEXPECTED without the
 * cause, while file read errors become SystemException IO.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtil {

    public static final String ALGORITHM_SHA1 = "SHA1";
    public static final String ALGORITHM_MD5 = "MD5";

    public static byte[] digest(byte[] bytes, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new SystemException(BasicExceptionCode.UNEXPECTED);
        }
    }

    public static byte[] digest(String s, String algorithm) {
        // The text is hashed as UTF-8, so every JVM gives the same digest for it.
        return digest(s.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    /**
     * in stays null if the FileInputStream cannot be opened, and the finally block passes it to
     * Closer either way.
     */
    public static byte[] digest(File file, String algorithm) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new BufferedInputStream(new FileInputStream(file));
            // Reads in 4096-byte chunks, so memory use stays fixed however large the file is;
            // update must get only count bytes, since the last read usually fills only part of the
            // buffer.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            // digest() finishes the hash and resets md; the algorithm fixes the result length, 16
            // bytes for MD5 and 20 for SHA1.
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new SystemException(BasicExceptionCode.UNEXPECTED);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(in);
        }
    }

    public static String digestToBase64(byte[] bytes, String algorithm) {
        return Base64Util.encode(digest(bytes, algorithm));
    }

    public static String digestToBase64(String s, String algorithm) {
        return Base64Util.encode(digest(s, algorithm));
    }

    public static String digestToBase64(File file, String algorithm) {
        return Base64Util.encode(digest(file, algorithm));
    }

    /**
     * Times the streaming file digest against reading the whole file into memory and hashing the
     * bytes, for both MD5 and SHA1.
     */
    public static void main(String[] args) {
        File file = new File("lib/dom4j-1.6.1.jar");
        System.out.println(file.length());
        long t1 = System.currentTimeMillis();
        System.out.println(digestToBase64(file, "MD5"));
        long t2 = System.currentTimeMillis();
        System.out.println(digestToBase64(FileUtil.readBinaryFile(file), "MD5"));
        long t3 = System.currentTimeMillis();
        System.out.printf("%d, %d\n", t2-t1, t3-t2);
        t1 = System.currentTimeMillis();
        System.out.println(digestToBase64(file, "SHA1"));
        t2 = System.currentTimeMillis();
        System.out.println(digestToBase64(FileUtil.readBinaryFile(file), "SHA1"));
        t3 = System.currentTimeMillis();
        System.out.printf("%d, %d\n", t2-t1, t3-t2);

        file = new File("L:/svn/QS-tools/build/output/quicksilver-windows-6.7.0-20141231-143211.zip");
        t1 = System.currentTimeMillis();
        System.out.println(digestToBase64(FileUtil.readBinaryFile(file), "SHA1"));
        t2 = System.currentTimeMillis();
        System.out.printf("%d\n", t2-t1);
    }
}
