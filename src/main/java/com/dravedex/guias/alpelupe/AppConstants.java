package com.dravedex.guias.alpelupe;

public final class AppConstants {

	public final static Boolean FLAG_FALSE = false;

	public final static Boolean FLAG_TRUE = true;

	/**
	 * Code value whose meaning is not given here.
	 */
	public final static Integer DEFAULT_CODE = 4344;

	public final static Boolean DEFAULT_FLAG = FLAG_FALSE;

	public final static Boolean FALLBACK_FLAG = DEFAULT_FLAG;

}
