/*
 * Checks the encoding, digest, AES and RSA helpers, either by a round trip through a helper and
 * its inverse or by comparing with a fixed expected text. A change to charset, padding or key
 * handling shows up as a mismatch in one of these assertions.
 */
package com.melrivex.common.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Base16Util;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.MessageDigestUtil;
import com.melrivex.common.basic.util.RsaUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void encodingsRoundTrip() {
        assertEquals("5Lit5paHIGE=", Base64Util.encode("中文 a"));
        assertEquals("中文 a", Base64Util.decodeToString("5Lit5paHIGE="));
        assertEquals("中文 a", Base16Util.decodeToString(Base16Util.encode("中文 a")));
        // Bytes 0, -1, 127 and -128 cover zero, the all-ones byte and both sign edges, so a
        // sign-extension slip would show here as wrong or extra digits.
        assertEquals("00ff7f80", ArrayUtil.toHexString(new byte[] {0, -1, 127, -128}));
    }

    @Test
    public void digests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ArrayUtil.toHexString(MessageDigestUtil.digest("abc", MessageDigestUtil.ALGORITHM_MD5)));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", MessageDigestUtil.digestToBase64("abc", MessageDigestUtil.ALGORITHM_SHA1));
    }

    @Test
    public void aesKeyFromPasswordIsDerivedAgainAndWrongKeyFails() {
        // The same password must give the same key, since decryption below uses a second key
        // derived from it, not this array.
        byte[] key = AesUtil.toKey("secret");
        byte[] cipher = AesUtil.encrypt(key, "hello 你好");
        assertEquals("hello 你好", AesUtil.decryptToString(AesUtil.toKey("secret"), cipher));
        try {
            // A random key must make decryption fail, and the failure must come as a
            // SystemException with the UNEXPECTED code rather than as wrong text.
            AesUtil.decrypt(AesUtil.randomKey(), cipher);
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.UNEXPECTED, e.getCode());
        }
    }

    @Test
    public void rsaBothDirections() {
        KeyPair pair = RsaUtil.generateKeyPair();
        byte[] pub = pair.getPublic().getEncoded(), pri = pair.getPrivate().getEncoded();
        byte[] text = "signed".getBytes(StandardCharsets.UTF_8);
        // Each direction pairs the two halves of one generated key pair, given as encoded key
        // bytes: public then private, and private then public.
        assertArrayEquals(text, RsaUtil.decryptByPrivateKey(pri, RsaUtil.encryptByPublicKey(pub, text)));
        assertArrayEquals(text, RsaUtil.decryptByPublicKey(pub, RsaUtil.encryptByPrivateKey(pri, text)));
    }
}
