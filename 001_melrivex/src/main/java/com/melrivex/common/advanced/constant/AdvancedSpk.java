package com.melrivex.common.advanced.constant;

/**
 * System properties used in advanced project. 
 */
public class AdvancedSpk {

	/**
	 * Key name of server root path.
	 */
	public static final String SERVER_HOME = "com.melrivex.common.server.home";

}
