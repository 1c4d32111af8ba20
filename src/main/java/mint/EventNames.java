package mint;

/**
 * Holds human readable event type names.
 */
class EventNames {

	/**
	 * Converts numeric event type to human readable format (string)
	 * 
	 * @param event
	 *            constant
	 * @return String with human readable name
	 */

	public static final String eventName(byte event) {
		// Codes 0 to 11 each map to one fixed name; any other byte, including negative values,
		// yields "NA". These strings are the names shown for event types.
		if (event == 0) {
			return "error";
		} else if (event == 1) {
			return "event";
		} else if (event == 2) {
			return "ping";
		} else if (event == 3) {
			return "gnip";
		} else if (event == 4) {
			return "trstart";
		} else if (event == 5) {
			return "trstop";
		} else if (event == 6) {
			return "network";
		} else if (event == 7) {
			return "performance";
		} else if (event == 8) {
			return "view";
		} else if (event == 9) {
			return "log";
		} else if (event == 10) {
			return "timer";
		} else if (event == 11) {
			return "memorytrim";
		} else {
			return "NA";
		}
	}

}
