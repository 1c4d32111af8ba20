package mint;

/**
 * Account settings and the token that ends each payload.
 */
class Settings {

	/**
	 * Application id, a path segment of the regional endpoint.
	 */
	static String appId;

	/**
	 * When set, NetSender sends nothing.
	 */
	static boolean optOut;

	/**
	 * Send to the URL as given, with the HEC token, instead of the indexed endpoint.
	 */
	static boolean useHec;

	static String hecToken;

	/**
	 * Token ending a payload, {^1^name^seconds}, with the event name of the type and the current
	 * UTC time in seconds; NetSender counts these tokens to index the endpoint.
	 */
	static String getSuffix(byte type) {
		return "{^1^" + EventNames.eventName(type) + "^" + System.currentTimeMillis() / 1000L + "}";
	}
}
