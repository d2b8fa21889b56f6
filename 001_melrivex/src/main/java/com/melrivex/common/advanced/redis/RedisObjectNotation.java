package com.melrivex.common.advanced.redis;

import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.KryoUtil;

/**
 * The text form in which the Redis cache and baskets store values: the object's Kryo bytes, with
 * its class, in Base64.
 */
public class RedisObjectNotation {

	private RedisObjectNotation() {
	}

	public static String toString(Object object) {
		return Base64Util.encode(KryoUtil.serialize(object));
	}

	public static Object toObject(String text) {
		return KryoUtil.deserialize(Base64Util.decode(text));
	}
}
