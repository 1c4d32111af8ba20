package com.dravedex.guias.alpelupe

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import app.util.Prefs
import com.dravedex.guias.descubremurcia.R

/**
 * Stateless singleton shared by every popup, so it holds no fragment reference and cannot leak
 * one.
 */
internal object OrderMenuListener : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val newOrder: Int
        when (item.itemId) {
            // Order values are not in menu order: alphabetical is 2 and the ovit entry is 3. Menu
            // position in the fragment's popup is value minus one, so alphabetical must be second
            // from the top.
            R.id.default_order -> newOrder = 1
            R.id.ovit_order -> newOrder = 3
            R.id.alphabetical_order -> newOrder = 2
            R.id.gps_order -> newOrder = 4
            else -> return true
        }

        // Only writes the preference; the fragment refreshes through its shared-preference
        // listener on key "articlesorder".
        Prefs.setArticlesOrder(newOrder)
        return true

    }
}
