/*
 * Shows a dialog whose layout comes from the launching intent and wires up only the
 * back-navigation views that layout contains; each lookup is null-checked, so a layout may leave
 * any of them out. It finds the current place from the stored "lugar.id" and its parent article,
 * puts their names on the labels, and hands each choice to the static mainActivity. The choices
 * are the filtered map, the main fragment, the parent's app code, the default app code, or closing
 * both activities. Every handler except close calls mainActivity, so it must be non-null by the
 * time a view is tapped.
 */
package com.dravedex.guias.alpelupe;

import app.data.Article;
import app.data.GuideInfo;
import app.util.AppContext;
import app.util.Prefs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityDialogMapBack extends BaseActivity {
    private int layoutRes;
    /**
     * Static; set by ActivityMain.onCreate, and used by the click handlers below.
     */
    static ActivityMain mainActivity;

    @Override
    protected void onCreate(Bundle bundle) {
        edgeToEdge = false;
        Intent intent = getIntent();
        // With no "layout" extra this stays 0; the id decides which of the optional views below
        // exist.
        this.layoutRes = intent.getIntExtra("layout", 0);
        super.onCreate(bundle);
    }

    @Override
    protected void initContent() {
        setContentView(this.layoutRes);

        View rootView = getWindow().getDecorView();

        // The current place is looked up by the stored "lugar.id"; an empty or null result leaves
        // currentArticle null.
        ArrayList<Article> articles = Article.getArticles("a.codigo_app = "+ Prefs.getLong("lugar.id",0));
        final Article currentArticle = (articles == null || articles.size() == 0) ? null : articles.get(0);
        // Null when no current place was found or either lookup inside findParentArticle comes
        // back empty; the three handlers that check it then ignore taps.
        final Article comarcaArticle = findParentArticle(currentArticle);

        TextView tvBackMunicipio = this.findViewById(R.id.tvBackMunicipio);
        if (tvBackMunicipio != null && currentArticle != null) {
            tvBackMunicipio.setText(getString(R.string.back_to) +" "+ currentArticle.name);
        }

        TextView tvBackComarcaCurrent = this.findViewById(R.id.tvBackComarcaCurrent);
        if (tvBackComarcaCurrent != null && currentArticle != null) {
            tvBackComarcaCurrent.setText(getString(R.string.back_to) +" "+ currentArticle.name);
        }

        TextView tvBackComarcas = this.findViewById(R.id.tvBackComarcas);
        if (tvBackComarcas != null && currentArticle != null) {
            // Keeps the layout's own text and only upper-cases it, and only when a current place
            // was found.
            tvBackComarcas.setText(tvBackComarcas.getText().toString().toUpperCase());
        }

        TextView tvBackComarca = this.findViewById(R.id.tvBackComarca);
        if (tvBackComarca != null && comarcaArticle != null) {
            tvBackComarca.setText(comarcaArticle.name);
        }

        View llBackComarcas = this.findViewById(R.id.llBackComarcas);
        if (llBackComarcas != null) {
            llBackComarcas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map is filtered to sub-app 14, with the guide's flash categories.
                    ArrayList<Integer> subApps = new ArrayList<Integer>(Arrays.asList(14));
                    mainActivity.showMapFiltered(GuideInfo.getCurrent().getFlashCategoryIds(), subApps, false);
                    finish();
                }
            });
        }

        View llBackComarcaCurrent = this.findViewById(R.id.llBackComarcaCurrent);
        if (llBackComarcaCurrent != null) {
            llBackComarcaCurrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comarcaArticle != null) {
                        // The municipio and current-comarca rows behave the same: back to the main
                        // fragment, but only once a parent article is known.
                        mainActivity.showMainFragment(Boolean.TRUE, true);
                        finish();
                    }
                }
            });
        }

        View llBackMunicipio = this.findViewById(R.id.llBackMunicipio);
        if (llBackMunicipio != null) {
            llBackMunicipio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comarcaArticle != null) {
                        mainActivity.showMainFragment(Boolean.TRUE, true);
                        finish();
                    }
                }
            });
        }

        View llBackComarca = this.findViewById(R.id.llBackComarca);
        if (llBackComarca != null) {
            llBackComarca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comarcaArticle != null) {
                        // Both stored last-opened map ids are reset to 0 before the app code
                        // switches to the parent's.
                        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);
                        Prefs.putLong("APP_LAST_MAP_ITEM_OPEN",0);

                        mainActivity.changeCode(comarcaArticle.appCode);
                        finish();
                    }
                }
            });
        }

        View closeButton = this.findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }

        View llBackApp = this.findViewById(R.id.llBackApp);
        if (llBackApp != null) {
            llBackApp.setOnClickListener(this::onAppClick);
        }

        View llBackExit = this.findViewById(R.id.llBackExit);
        if (llBackExit != null) {
            llBackExit.setOnClickListener(this::onExitClick);
        }
    }

    /**
     * Re-reads the child by its article id to get appParentCode, then returns the article whose
     * codigo_app matches it. For example, child id 5 with appParentCode 12 yields the article with
     * codigo_app 12. A null child or an empty result at either step gives null.
     */
    private Article findParentArticle(Article childArticle) {
        Article result = null;
        if (childArticle != null) {
            ArrayList<Article> arts = Article.getArticles("a.articulo="+ childArticle.id);
            if (arts.size() > 0) {
                Article current = arts.get(0);
                arts = Article.getArticles("a.codigo_app="+ current.appParentCode);
                if (arts.size() > 0) {
                    result = arts.get(0);
                }
            }
        }
        return result;
    }

    private void onCloseClick(View view) {
        finish();
    }
    private void onAppClick(View view) {
        // Same reset of the two map ids as the parent-comarca row, but the switch goes to
        // AppContext.getDefaultCode().
        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);
        Prefs.putLong("APP_LAST_MAP_ITEM_OPEN",0);
        mainActivity.changeCode(AppContext.getDefaultCode());

        finish();
    }
    private void onExitClick(View view) {
        // Finishes this dialog and then mainActivity, so both screens close.
        finish();
        mainActivity.finish();
    }
}
