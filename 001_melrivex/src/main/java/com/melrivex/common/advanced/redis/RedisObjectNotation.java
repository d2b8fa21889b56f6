package com.melrivex.common.advanced.redis;

import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The text form in which the Redis cache and baskets store values: the object's Java
 * serialization bytes, in Base64.
 */
public class RedisObjectNotation {

	private RedisObjectNotation() {
	}

	public static String toString(Object object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.writeObjectFile(out, object);
		// Base64 lets the binary serialization bytes be stored as text.
		return Base64Util.encode(out.toByteArray());
	}

	public static Object toObject(String text) {
		// The reverse of toString; the text must be Base64 produced by it.
		return FileUtil.readObjectFile(new ByteArrayInputStream(Base64Util.decode(text)), null);
	}
}
