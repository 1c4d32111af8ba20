package mint;

/**
 * Holds human readable event states names
 * 
 */
class StateNames {

	/**
	 * Converts numeric event state to human readable form (string)
	 * 
	 * @param state
	 * @return String with state name
	 */
	public static final String stateName(byte state) {
		// Only 0 and 1 are known states; every other byte maps to "NA".
		if (state == 0) {
			return "ON";
		} else if (state == 1) {
			return "OFF";
		} else {
			return "NA";
		}
	}
}
