package com.garderen.hpd.config;

/**
 * Property keys used for HPD configuration.
 */
public class PropertyKey {
	/**
	 * These are key names, not the values looked up with them.
	 */
	public static final String HPD_CONFIG = "com.garderen.hpd.config";

	public static final String HPD_ID = "com.garderen.hpd.id";

	/**
	 * http or https
	 */
	public static final String HPD_PROTOCOL = "com.garderen.hpd.protocol";

	public static final String HPD_HOST = "com.garderen.hpd.host";

	public static final String HPD_PORT = "com.garderen.hpd.port";
}
