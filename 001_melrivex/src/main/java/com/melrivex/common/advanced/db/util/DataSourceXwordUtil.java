/*
 * Encrypts and decrypts data source text with AES keys that are loaded on first use and then
 * cached in a static field. Loading reads a UTF-32 JSON file under the config directory. Each
 * Base64 entry of its "dbKey" array is AES-decrypted with a fixed embedded key. encrypt uses the
 * first key in the list, while decrypt tries the keys in file order and returns the first
 * plaintext that decrypts without throwing.
 */
package com.melrivex.common.advanced.db.util;

import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.JsonUtil;
import com.melrivex.common.basic.util.StringUtil;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class DataSourceXwordUtil {

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully filled array; two
     * threads racing on the first load may each build and store their own array.
     */
    private static volatile byte[][] ENCRYPTION_KEYS;

    /**
     * Returns null without caching when the property is empty or the file is absent, so a later
     * call tries the load again.
     */
    private static byte[][] getEncryptionKeys() {
        if (ENCRYPTION_KEYS != null) {
            return ENCRYPTION_KEYS;
        }

        String configDirectory = System.getProperty("qs.directory.config");
        if (StringUtil.isEmpty(configDirectory)) {
            return null;
        }

        String path = FileUtil.joinPath(configDirectory, ".quicksilver/.d");
        if (!FileUtil.fileExists(path)) {
            return null;
        }

        byte[] fileBytes = FileUtil.readBinaryFile(path);
        String content = new String(fileBytes, Charset.forName("UTF-32"));
        JSONObject json = (JSONObject) JsonUtil.parse(content);
        String[] base64Results = JsonUtil.getStringArray(json, "dbKey");
        // Filled apart and cached only when every key is in, so a failed load is not kept.
        byte[][] keys = new byte[base64Results.length][];
        byte[] key = Base64Util.decode("BASE64_ENCODED_AES_KEY_PLACEHOLDER");
        for (int i = 0; i < base64Results.length; i++) {
            String base64Result = base64Results[i];
            byte[] aesResult = Base64Util.decode(base64Result);
            keys[i] = AesUtil.decrypt(key, aesResult);
        }

        ENCRYPTION_KEYS = keys;
        return keys;
    }

    public static String encrypt(String text) {
        byte[][] encryptionKeys = getEncryptionKeys();
        // New ciphertext always comes from key 0; the other keys only serve decrypt.
        byte[] bytes = AesUtil.encrypt(encryptionKeys[0], text);
        return Base64Util.encode(bytes);
    }

    public static String decrypt(String encryptedText) {
        byte[] encryptedBytes = Base64Util.decode(encryptedText);
        for (byte[] key : getEncryptionKeys()) {
            try {
                return AesUtil.decryptToString(key, encryptedBytes);
            } catch (Throwable e) {
                // try the next key
            }
        }
        // Reached only when every key threw.
        return null;
    }
}
