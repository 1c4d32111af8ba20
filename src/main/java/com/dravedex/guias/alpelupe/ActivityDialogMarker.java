package com.dravedex.guias.alpelupe;

import app.data.Article;
import app.list.MarkerAdapter;
import app.util.FontUtil;
import app.util.Prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;

import app.model.ItemActionListener;

/**
 * Dialog that shows an article and its related items.
 * Displays a description and a list of related articles. If the selected article
 * has its own app code, tapping it opens that code in {@link ChangeCodeActivity}.
 */
public class ActivityDialogMarker extends BaseGridActivity implements ItemActionListener, View.OnClickListener {
    private Article selectedArticle;
    private ArrayList<Article> articles;
    private ArrayList<Integer> articleIds;
    private MarkerAdapter adapter;

    private long lastArticleId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        // Must be non-null: setupAdapter iterates it without a check.
        this.articleIds =  getIntent().getIntegerArrayListExtra("articulos");

        int idSelected = getIntent().getIntExtra("articulo",0);
        ArrayList<Article> arts = Article.getArticles("a.articulo = "+ idSelected);
        selectedArticle = (arts.size() > 0) ? arts.get(0) : null;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_marker);
        super.initContent();

        View contentView = getWindow().getDecorView();
        TextView description = FontUtil.applyTypeface(contentView, R.id.tvDescription, "Anivers.otf");

        View closeButton = this.findViewById(R.id.closeButton);
        // Assumes the layout always contains closeButton; there is no null check here.
        closeButton.setOnClickListener(this::onCloseClick);

        if (selectedArticle != null) {
            CharSequence text = TextUtils.isEmpty(selectedArticle.description) ? "" : Html.fromHtml(selectedArticle.description);
            description.setText(text);
        }
    }

    @Override
    protected void setupAdapter() {
        articles = new ArrayList<>();
        // The selected article always goes first and may be null if the id was not found.
        articles.add(0, selectedArticle);

        // The leading "0," keeps the IN list non-empty. For example, ids [5,7] give "0,5,7," and
        // trimming the last comma gives IN (0,5,7).
        String ids = "0,";
        for (Integer id : articleIds) {
            ids += id +",";
        }
        articles.addAll(Article.getArticles("a.articulo IN ("+ ids.substring(0, ids.length() - 1) +")"));
    }

    /**
     * Attaches the adapter with the selected article and its related articles.
     */
    @Override
    protected void loadData() {
        adapter = new MarkerAdapter(this, articles, this);
        recyclerView.setAdapter(adapter);
    }

    private void onCloseClick(View closeButtonView) {
        lastArticleId = 0;
        finish();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Creates an intent for launching the marker dialog with specific marker and related items.
     */
    public static Intent createIntent(Context context, Integer markerId, ArrayList<Integer> markerRelated) {
        Intent intent = new Intent(context, ActivityDialogMarker.class);
        intent.putIntegerArrayListExtra("articulos", markerRelated);
        intent.putExtra("articulo", markerId);
        return intent;
    }

    /**
     * Handles marker item clicks. Opens the app associated with the marker if its appCode exists.
     * Uses ChangeCodeActivity to launch the associated subapp.
     */
    @Override
    public void onItemClick(View view, Object item, int position) {
        if (!(item instanceof Article)) {
            return;
        }
        Article article = (Article) item;
        if (article.appCode == null || article.appCode.isEmpty()) {
            return;
        }
        openCodeChange(article);
    }

    /**
     * Opens the subapp associated with the selected article.
     * Launches ChangeCodeActivity with the article's app code.
     */
    private void openCodeChange(Article article) {
        // Reads selectedArticle.id, so this throws if the initial lookup found nothing.
        this.lastArticleId = selectedArticle.id;
        Intent intent = new Intent(this, ChangeCodeActivity.class);
        intent.putExtra("APP_CODE", article.appCode);
        // The target is started on a cleared task while this dialog stays open until destroyed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the id after super.onDestroy. It is the selected article's id if a code change
        // was launched, else 0; closing also resets it to 0.
        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", lastArticleId);
    }
}
