/*
 * Holds four fixed integer view ids as named constants for map screen views.
 */
package com.dravedex.guias.alpelupe;

public final class MapIconResIds {
    public static final int ivBackId = 2131230969;
    public static final int ivSectionId = 2131230974;
    public static final int rlBackId = 2131231063;
    public static final int tvTitleId = 2131231228;

}
