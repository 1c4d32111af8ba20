/*
 * App-wide constant flags and a default code. The home and fallback flags both chain back to
 * SHOW_HELP_ENTRY, so all three are false.
 */
package com.dravedex.guias.alpelupe;

public final class AppConstants {

	public final static Boolean SHOW_HELP_ENTRY = false;

	public final static Boolean SHOW_QR_ENTRY = true;

	public final static Integer DEFAULT_CODE = 4344;

	public final static Boolean SHOW_HOME_ENTRY = SHOW_HELP_ENTRY;

	public final static Boolean FALLBACK_FLAG = SHOW_HOME_ENTRY;

}
