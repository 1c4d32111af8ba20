package mint;

/**
 * Holds human readable event result names
 * 
 */
class ResultNames {

	/**
	 * Converts numeric event result value to human readable form (string)
	 * 
	 * @param result
	 * @return String with result value name
	 */
	public static final String resultName(byte result) {
		// Codes 0 to 2 are known results; any other byte, negative included, maps to "NA".
		if (result == 0) {
			return "SUCCESS";
		} else if (result == 1) {
			return "FAIL";
		} else if (result == 2) {
			return "CANCEL";
		} else {
			return "NA";
		}
	}
}
