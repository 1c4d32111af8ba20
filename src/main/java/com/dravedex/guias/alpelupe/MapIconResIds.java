package com.dravedex.guias.alpelupe;

public final class MapIconResIds {
    /**
     * Fixed resource ids, kept as literals instead of R references.
     */
    public static final int firstIconResId = 2131230969;
    public static final int secondIconResId = 2131230974;
    public static final int thirdIconResId = 2131231063;
    public static final int fourthIconResId = 2131231228;

}
