/*
 * Generates 2048-bit RSA key pairs and encrypts or decrypts byte arrays of any length with encoded
 * RSA keys, using PKCS#1 v1.5 padding. Each public method decodes its key bytes (PKCS#8 for
 * private keys, X.509 for public keys) and passes the key and a cipher mode to process. Any
 * failure is wrapped in SystemException with the UNEXPECTED code. process splits the input into
 * blocks that fit the key, runs each block through the cipher and joins the outputs. Data
 * encrypted with one key of a pair is decrypted with the other.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class RsaUtil {
    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus gives 256-byte blocks, the sizes process derives for chunking.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
    }

    public static byte[] encryptByPrivateKey(byte[] key, byte[] src) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Expects the PKCS#8 encoding returned by getEncoded() of an RSA private key.
            Key privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key));
            return process(privateKey, Cipher.ENCRYPT_MODE, src);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
    }

    public static byte[] encryptByPublicKey(byte[] key, byte[] src) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Expects the X.509 encoding returned by getEncoded() of an RSA public key.
            Key publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            return process(publicKey, Cipher.ENCRYPT_MODE, src);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
    }

    public static byte[] decryptByPrivateKey(byte[] key, byte[] src) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Key privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key));
            return process(privateKey, Cipher.DECRYPT_MODE, src);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
    }

    public static byte[] decryptByPublicKey(byte[] key, byte[] src) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Key publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            return process(publicKey, Cipher.DECRYPT_MODE, src);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
    }

    private static byte[] process(Key key, int mode, byte[] src) throws Exception {
        RSAKey rsaKey = (RSAKey) key;
        // n is the modulus size in bytes, which is also the size of each cipher block: 2048 / 8 =
        // 256.
        int n = rsaKey.getModulus().bitLength() / 8;
        // PKCS#1 v1.5 padding takes at least 11 bytes, so at most n - 11 = 245 plaintext bytes fit
        // in one block.
        int m = n - 11;
        // Decryption must step by whole cipher blocks of n bytes, which is why both sides need
        // keys of the same modulus.
        int step = mode == Cipher.ENCRYPT_MODE ? m : n;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        List<byte[]> list = new ArrayList<byte[]>();
        int length = 0;
        // Encrypting 600 bytes with a 2048-bit key makes chunks of 245, 245 and 110 bytes, giving
        // three 256-byte blocks (768 bytes). An empty src skips the loop and yields an empty
        // array.
        for (int i = 0; i < src.length; i += step) {
            int count = Math.min(step, src.length - i);
            // doFinal returns the cipher to its initialized state, so the same Cipher can process
            // every chunk.
            byte[] part = cipher.doFinal(src, i, count);
            list.add(part);
            length += part.length;
        }
        // The output size is known only after every chunk is processed, so the parts are gathered
        // first and then copied into one array.
        byte[] dest = new byte[length];
        int index = 0;
        for (byte[] bytes : list) {
            System.arraycopy(bytes, 0, dest, index, bytes.length);
            index += bytes.length;
        }
        return dest;
    }
}
