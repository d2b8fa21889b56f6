/*
 * Reads and writes the configuration with optional encryption chosen by SecurityOptions, and still
 * reads plain XML files. On save, either password elements or all text values are encrypted under
 * a random AES key. That key is stored encrypted in a Base64 signature element. If whole-file
 * encryption is set, the XML is then encrypted again and written as binary with its wrapped key in
 * front. Load removes these layers in reverse and records what it found in the config's
 * SecurityOptions, which save reads back. Filters run as in DataSourceConfigManager.
 */
package com.melrivex.common.advanced.db.config;

import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.MessageDigestUtil;
import com.melrivex.common.basic.util.ReflectUtil;
import com.melrivex.common.basic.util.UuidUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceConfigManager_New {
	private static final String TAG_SIGNATURE = "signature";

	/**
	 * Unlike DataSourceConfigManager, a null context is passed on as is.
	 */
	public static DataSourceConfig load(String fileName, Map<String, String> context) {
		try {
			DataSourceConfig config = loadFromFile(fileName, context);
			for (DataSourceConfigFilter filter : getFilters(config))
				filter.onLoad(config, context);
			return config;
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	public static void save(DataSourceConfig config, String fileName, Map<String, String> context) {
		try {
			config = config.clone();
			List<DataSourceConfigFilter> filters = getFilters(config);
			for (int i = filters.size() - 1; i >= 0; --i)
				filters.get(i).onSave(config, context);

			saveToFile(config, fileName);
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	private static DataSourceConfig loadFromFile(String fileName, Map<String, String> context) throws IOException {
		SecurityOptions securityOptions = new SecurityOptions();
		byte[] fileBytes = FileUtil.readBinaryFile(fileName);
		String text;

		// Binary layout: byte 0 is 1 and byte 1 is the length n of the wrapped key. Bytes 2 to n+1
		// hold that key encrypted with getKeyKey's key. The rest is the XML encrypted with the
		// content key and then with the unwrapped key. Any other first byte means text. An empty
		// file fails on this index, and load rethrows that as a runtime exception.
		if (fileBytes[0] == 1) { // all text encrypted
			securityOptions.setEncryptFile(true);

			int keyLength = fileBytes[1];
			byte[] key = decryptKey(Arrays.copyOfRange(fileBytes, 2, keyLength + 2));
			byte[] body = Arrays.copyOfRange(fileBytes, keyLength + 2, fileBytes.length);
			text = decryptContent(AesUtil.decrypt(key, body));
		} else {
			try (ByteArrayInputStream in = new ByteArrayInputStream(fileBytes)) {
				text = FileUtil.readTextFile(in);
			}
		}

		Document doc = XmlUtil.parse(text);
		Element root = doc.getRootElement();

		// Compatibility
		Element signatureElement = root.element(TAG_SIGNATURE);
		// The signature is removed before decryptXmlText walks the tree, or its own text would be
		// decrypted too. Its byte 0 carries the encrypt-text flag and the remaining bytes hold the
		// wrapped key. Password encryption is always set here because save writes a signature only
		// when text or passwords are encrypted.
		if (signatureElement != null) { // new version V2
			root.remove(signatureElement);
			byte[] signature = Base64Util.decode(signatureElement.getText());
			byte[] key = decryptKey(Arrays.copyOfRange(signature, 1, signature.length));

			boolean encryptText = signature[0] == 1;
			securityOptions.setEncryptPassword(true);
			securityOptions.setEncryptText(encryptText);
			decryptXmlText(root, key, encryptText);
		}

		for (Element elem : (List<Element>) (List<?>) root.selectNodes("datasources/datasource")) {
			// For items flagged encrypt-password the options record that passwords were encrypted;
			// DataSourceItem decrypts those passwords itself, so they are not decrypted here too.
			if (XmlUtil.getBoolean(elem, DataSourceItem.KEY_ENCRYPT_PASSWORD, false)) { // old version V1
				securityOptions.setEncryptPassword(true);
			}
		}

		DataSourceConfig config = new DataSourceConfig();
		config.setSecurityOptions(securityOptions);
		for (Element elem : (List<Element>) (List<?>) root.selectNodes("datasources/datasource"))
			config.addItem(new DataSourceItem(elem, context));
		for (Element elem : (List<Element>) (List<?>) root.selectNodes("filters/filter"))
			config.addFilter(elem.getTextTrim());
		return config;
	}

	private static void saveToFile(DataSourceConfig config, String fileName) throws Exception {
		SecurityOptions securityOptions = config.getSecurityOptions();
		Element root = DocumentHelper.createElement("root");

		Element dataSourcesElement = root.addElement("datasources");
		for (DataSourceItem item : config.getItems())
			dataSourcesElement.add(item.toElement());

		if (!config.getFilters().isEmpty()) {
			Element filtersElement = root.addElement("filters");
			for (String filter : config.getFilters())
				filtersElement.addElement("filter").setText(filter);
		}

		// This runs after items and filters are in the tree but before the signature is added, so
		// the signature stays readable. For example, encryptText false with encryptPassword true
		// gives flag byte 0, and only password elements are encrypted.
		if (securityOptions.isEncryptText() || securityOptions.isEncryptPassword()) {
			byte[] key = AesUtil.randomKey();
			byte[] cipherKey = encryptKey(key);

			byte[] signature = new byte[cipherKey.length + 1];
			signature[0] = (byte) (securityOptions.isEncryptText() ? 1 : 0);
			ArrayUtil.copy(cipherKey, signature, 1);

			encryptXmlText(root, key, securityOptions.isEncryptText());
			root.addElement(TAG_SIGNATURE).setText(Base64Util.encode(signature));
		}

		Document doc = DocumentHelper.createDocument();
		doc.setRootElement(root);
		String text = XmlUtil.toString(doc);

		// This layer wraps the already processed XML, so the password or text encryption inside
		// remains after load strips it.
		if (securityOptions.isEncryptFile()) { // all text encrypted
			byte[] key = AesUtil.randomKey();
			byte[] cipherKey = encryptKey(key);
			byte[] body = AesUtil.encrypt(key, encryptContent(text));

			byte[] bytes = new byte[cipherKey.length + body.length + 2];
			bytes[0] = 1;
			bytes[1] = (byte) cipherKey.length;
			ArrayUtil.copy(cipherKey, bytes, 2);
			ArrayUtil.copy(body, bytes, 2 + cipherKey.length);

			FileUtil.writeBinaryFile(fileName, bytes);
		} else {
			FileUtil.writeTextFile(fileName, text);
		}
	}

	/**
	 * Recurses down to text-only elements. With isAll false, only elements named password are
	 * changed, at any depth.
	 */
	private static void encryptXmlText(Element elem, byte[] key, boolean isAll) {
		if (elem.isTextOnly()) {
			if (isAll || elem.getName().equals(DataSourceItem.KEY_PASSWORD)) { // all text or password only
				byte[] bytes = AesUtil.encrypt(key, elem.getText());
				elem.setText(Base64Util.encode(bytes));
			}
		} else {
			for (Element child : elem.elements())
				encryptXmlText(child, key, isAll);
		}
	}

	/**
	 * This must run with the isAll value that save used, which load takes from the signature's
	 * first byte.
	 */
	private static void decryptXmlText(Element elem, byte[] key, boolean isAll) {
		if (elem.isTextOnly()) {
			if (isAll || elem.getName().equals(DataSourceItem.KEY_PASSWORD)) { // all text or password only
				byte[] bytes = Base64Util.decode(elem.getText());
				elem.setText(AesUtil.decryptToString(key, bytes));
			}
		} else {
			for (Element child : elem.elements())
				decryptXmlText(child, key, isAll);
		}
	}

	/**
	 * These wrap and unwrap the random per-save keys with the fixed key from getKeyKey.
	 */
	private static byte[] encryptKey(byte[] bytes) {
		return AesUtil.encrypt(getKeyKey(), bytes);
	}

	private static byte[] decryptKey(byte[] bytes) {
		return AesUtil.decrypt(getKeyKey(), bytes);
	}

	private static byte[] encryptContent(String content) {
		return AesUtil.encrypt(getContentKey(), content);
	}

	private static String decryptContent(byte[] bytes) {
		return AesUtil.decryptToString(getContentKey(), bytes);
	}

	/**
	 * Builds 16 bytes: the first 10 bytes of the SHA1 digest of one fixed UUID, then the first 6
	 * bytes of the MD5 digest of another. Existing files can be read only while this stays
	 * unchanged.
	 */
	private static byte[] getKeyKey() {
		byte[] part1 = UuidUtil.toBytes(UUID.fromString("2bbcbdf4-767d-4cdc-ba79-034d7607730a"));
		byte[] part2 = UuidUtil.toBytes(UUID.fromString("bafdd47a-004a-4013-8bf7-4570b400c1f2"));
		part1 = MessageDigestUtil.digest(part1, "SHA1");
		part2 = MessageDigestUtil.digest(part2, "MD5");
		return ArrayUtil.join(Arrays.copyOfRange(part1, 0, 10), Arrays.copyOfRange(part2, 0, 6));
	}

	/**
	 * Uses the same construction as getKeyKey, with other UUIDs and a 9 plus 7 split, giving 16
	 * bytes.
	 */
	private static byte[] getContentKey() {
		byte[] part1 = UuidUtil.toBytes(UUID.fromString("6dbedf39-554c-44d0-9e30-3dc8c8992275"));
		byte[] part2 = UuidUtil.toBytes(UUID.fromString("05bb3f6c-23fe-4277-895d-b1b4062d1b31"));
		part1 = MessageDigestUtil.digest(part1, "SHA1");
		part2 = MessageDigestUtil.digest(part2, "MD5");
		return ArrayUtil.join(Arrays.copyOfRange(part1, 0, 9), Arrays.copyOfRange(part2, 0, 7));
	}

	private static List<DataSourceConfigFilter> getFilters(DataSourceConfig config) {
		List<DataSourceConfigFilter> filters = new ArrayList<>();
		for (String className : config.getFilters()) {
			DataSourceConfigFilter filter = ReflectUtil.newInstance(className.trim());
			filters.add(filter);
		}
		return filters;
	}
}
