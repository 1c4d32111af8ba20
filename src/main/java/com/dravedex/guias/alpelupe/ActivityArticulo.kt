/*
 * Shows one article in a portrait screen with a translucent status bar, or a web page or PDF
 * reached through an article link. onCreate and onNewIntent both run readIntentData before
 * bindArticle. readIntentData fills articleId and articleLink and may open the link. bindArticle
 * then loads the article and sets the header title, and it shows the article fragment only when no
 * link was opened.
 */
package com.dravedex.guias.alpelupe

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dravedex.guias.descubremurcia.R
import app.data.Article
import app.data.Category
import java.util.Locale
import app.util.AppContext
import app.util.FontUtil
import app.util.OrientationUtil

class ActivityArticulo : AppCompatActivity(), View.OnClickListener {

    private var articleId: String? = null
    /**
     * Non-null only when the intent used the link form, which makes bindArticle skip the article
     * fragment. onNewIntent clears it before reading a new intent.
     */
    private var articleLink: String? = null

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

    fun bindArticle() {
        setContentView(R.layout.activity_articulo)
        findViewById<RelativeLayout?>(MapIconResIds.rlBackId)?.setOnClickListener(this)
        FontUtil.applyTypeface(window.decorView, R.id.tvTitle, "Anivers.otf")
        findViewById<ImageView?>(MapIconResIds.ivBackId)?.visibility = View.GONE

        // A missing or non-numeric id closes the screen.
        val articleIdValue = articleId?.toLongOrNull()
        if (articleIdValue == null) {
            finish()
            return
        }

        // Only visible articles match, and no match also closes the screen.
        val articles = Article.getArticles("a.articulo=$articleIdValue and a.visible=1")
        if (articles.size == 0) {
            finish()
            return
        }

        val article = articles[0]
        val category = Category.findFirst("categoria=${article.categoryId}")
        // The header shows the category's name when that category is found, otherwise the
        // article's own name; either may hold HTML markup.
        val articleTitle = if (category != null) category.name else article.name
        findViewById<TextView?>(MapIconResIds.tvTitleId)?.text =
            Html.fromHtml(articleTitle)

        // readIntentData has already opened the link (already in http form) over this screen.
        if (articleLink != null) {
            return
        }

        // The back arrow and its container are shown only on this path, because the link path
        // above returns with the arrow still hidden.
        findViewById<ImageView?>(MapIconResIds.ivBackId)?.visibility = View.VISIBLE
        findViewById<RelativeLayout?>(MapIconResIds.rlBackId)?.visibility = View.VISIBLE
        val fragment = ArticleFragment.newInstance(article)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .commit()
    }

    fun readIntentData() {
        val data = intent.data
        if (data != null && data.scheme.startsWith(AppContext.getArticleLinkScheme()) && data.schemeSpecificPart.contains(":")) {
            // <scheme>:<articleId>:<rest> opens the rest as an http URL; <scheme>:<id> is read below
            val linkPieces = data.toString().split(":")
            articleId = linkPieces[1]
            articleLink = (linkPieces[0] + ":" + linkPieces[2]).replace(
                AppContext.getArticleLinkScheme() + ":",
                "http://",
                false
            )
            openLink(articleLink, articleId)
            return
        }

        // Data without a path, such as "<scheme>:42", carries the id directly as its
        // scheme-specific part.
        if (data != null && data.lastPathSegment == null) {
            articleId = data.encodedSchemeSpecificPart
        }
    }

    /**
     * url must not be null. Links ending in .pdf, in any letter case, go to an external viewer.
     * Other links open in a web view fragment added over frameLayout and put on the back stack, so
     * going back removes it.
     */
    fun openLink(url: String?, title: String?) {
        if (url!!.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }

        val webview = FragmentWebview.newInstanceWithTitle(url, title)
        supportFragmentManager
            .beginTransaction()
            .add(R.id.frameLayout, webview)
            .addToBackStack("FramentWebview")
            .commit()
    }

    /**
     * A positive iconResId shows the back container and sets the section icon, while zero or less
     * hides the container. Empty or null text hides the title, and showBack sets the arrow on its
     * own.
     */
    fun setHeader(iconResId: Int, text: String?, showBack: Boolean) {
        findViewById<RelativeLayout?>(MapIconResIds.rlBackId)?.visibility =
            if (iconResId > 0) View.VISIBLE else View.INVISIBLE
        if (iconResId > 0) {
            findViewById<ImageView?>(MapIconResIds.ivSectionId)?.setImageResource(iconResId)
        }

        if (TextUtils.isEmpty(text)) {
            findViewById<TextView?>(MapIconResIds.tvTitleId)?.visibility = View.INVISIBLE
        } else {
            findViewById<TextView?>(MapIconResIds.tvTitleId)?.text = Html.fromHtml(text)
            findViewById<TextView?>(MapIconResIds.tvTitleId)?.visibility = View.VISIBLE
        }

        findViewById<ImageView?>(MapIconResIds.ivBackId)?.visibility =
            if (showBack) View.VISIBLE else View.INVISIBLE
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
        readIntentData()
        bindArticle()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Drops the previous intent's link so it cannot stop the article fragment from showing.
        articleLink = null
        readIntentData()
        bindArticle()
    }
}
