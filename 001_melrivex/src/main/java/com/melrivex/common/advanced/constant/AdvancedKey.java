/*
 * Holds one constant key as bytes, Base64-decoded when the class loads.
 */
package com.melrivex.common.advanced.constant;

import com.melrivex.common.basic.util.Base64Util;

public class AdvancedKey {
	public final static byte[] DATASOURCE_PASSWORD_ENCRYPTION = Base64Util.decode("hk+KXbw877xUd3PvNvrWIU==");
}
