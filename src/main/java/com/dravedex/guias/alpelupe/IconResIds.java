/*
 * Holds one fixed integer resource id as a constant; the class cannot be instantiated.
 */
package com.dravedex.guias.alpelupe;

public final class IconResIds {
    public static final int iconResId = 2131165445;

    private IconResIds() {
    }
}
