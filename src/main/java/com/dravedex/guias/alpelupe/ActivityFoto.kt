/*
 * Shows a list of images as swipeable full-screen pages, with a "position of total" label. The
 * list travels as a JSON string in the intent extras: newIntent writes it, and initViews reads it
 * back along with the start page and the display type. initViews must fill images before the
 * adapter is attached, because the adapter reads that list for its count and its pages. An empty
 * or undecodable list closes the screen instead.
 */
package com.dravedex.guias.alpelupe

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dravedex.guias.descubremurcia.R
import app.data.ImageRecord
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.util.OrientationUtil

class ActivityFoto : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Replaced by the decoded extra; null or empty means there is nothing to show.
     */
    private var images: ArrayList<ImageRecord>? = ArrayList()
    private var startPosition = 0
    /**
     * 0 selects showWithFallback for each image; any other value selects show.
     */
    private var photoType = 0
    private var positionText: TextView? = null

    private fun goBack() {
        onBackPressed()
    }

    @Suppress("DEPRECATION")
    private fun setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_foto)
        findViewById<RelativeLayout?>(MapIconResIds.rlBackId)?.setOnClickListener(this)
        findViewById<TextView?>(MapIconResIds.tvTitleId)?.visibility = View.GONE
        findViewById<ImageView?>(MapIconResIds.ivBackId)?.visibility = View.GONE

        intent.extras?.let { args ->
            val json = args.getString("mImagenes", "")
            // The type token asks Gson for a list of ImageRecord. An absent extra yields an empty
            // string, and a null or empty result is handled just below.
            images = Gson().fromJson(json, ImagesTypeToken().getType()) as ArrayList<ImageRecord>?
            startPosition = args.getInt("positionIni", 0)
            photoType = args.getInt("tipo", 0)
        }

        val currentImages = images
        if (currentImages == null || currentImages.size < 1) {
            finish()
            return
        }

        positionText = findViewById<View>(R.id.tvPos) as TextView
        // A single image needs no position label, so the label is hidden and onPageSelected leaves
        // it untouched.
        if (currentImages.size < 2) {
            positionText?.visibility = View.GONE
        }

        val viewPager = findViewById<View>(R.id.viewPager) as ViewPager
        // Keeps up to three pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = PhotoPagerAdapter(this)
        viewPager.addOnPageChangeListener(this)
        viewPager.currentItem = startPosition
        // Called directly so the label shows the starting page without waiting for a swipe.
        onPageSelected(startPosition)

        findViewById<RelativeLayout?>(MapIconResIds.rlBackId)?.visibility = View.VISIBLE
    }

    private fun initEmpty() = Unit

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit

    override fun onPageSelected(position: Int) {
        val currentImages = images ?: return
        if (currentImages.size > 1) {
            // position is zero-based, so the third of five images fills the label with 3 and 5.
            positionText?.text = getString(R.string.foto_position, position + 1, currentImages.size)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.rlBack) {
            goBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtil.lockPortrait(this)
        setTranslucentStatus()
        initViews()
        initEmpty()
    }

    private class ImagesTypeToken : TypeToken<List<ImageRecord>>()

    inner class PhotoPagerAdapter(private val context: Context) : PagerAdapter() {
        override fun getCount(): Int = images!!.size

        /**
         * instantiateItem returns the inflated view itself as the page key, so a page matches only
         * its own view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val image = images!![position]
            val view = LayoutInflater.from(context).inflate(R.layout.item_foto, collection, false)

            if (photoType == 0) {
                image.showWithFallback(view.findViewById<View>(R.id.iv) as ImageView)
            } else {
                image.show(view.findViewById<View>(R.id.iv) as ImageView)
            }

            image.setCaption(view.findViewById<View>(R.id.tvText) as TextView)
            collection.addView(view)
            return view
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getPageTitle(position: Int): CharSequence? = images!![position].imageId
    }

    companion object LAUNCHER {
        /**
         * These extra keys must match the ones read in initViews; type follows the photoType rule.
         */
        fun newIntent(context: Context, data: ArrayList<ImageRecord>, position: Int, type: Int): Intent =
            Intent(context, ActivityFoto::class.java).apply {
                putExtra("mImagenes", Gson().toJson(data))
                putExtra("positionIni", position)
                putExtra("tipo", type)
            }
    }
}
