/*
 * Pages horizontally through a list of articles, one ArticleFragment per page, and keeps the
 * activity title in step with the page shown. newInstance packs the list as JSON together with the
 * start position into the arguments, and onCreate unpacks them. setupViews, which BaseFragment
 * calls after the first inflate, then builds the pager and sets the first title.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

import app.data.Article;
import app.data.Category;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import listener.MapItemListener;

public class ArticlePagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, MapItemListener {

    /**
     * Filled in onCreate from the JSON argument. The adapter and onPageSelected index straight
     * into it, so it must not be empty and every position must lie within it.
     */
    private ArrayList<Article> articles;
    private int initialPosition = 0;

    public static Fragment newInstance(List<Article> articles, int positionIni, String categoria) {
        Fragment f = new ArticlePagerFragment();
        Bundle args = new Bundle();
        // The whole list travels as one JSON string so it fits in the Bundle; onCreate turns it
        // back into objects.
        String jsList = new Gson().toJson(articles);
        args.putString("items", jsList);
        args.putInt("positionIni", positionIni);
        args.putString("categoriaNombre", categoria);
        f.setArguments(args);
        return f;
    }

    private void setupPager() {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(3);
        FragmentManager fm = getChildFragmentManager();
        viewPager.setAdapter(new ArticlePagerAdapter(fm, activity));
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        // The title is set directly because the pager reports no page change when the start
        // position is 0, so the listener alone would leave the title unset.
        onPageSelected(initialPosition);
    }

    @Override
    protected void setupViews() {
        setupPager();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageResumed() {
        // Reuses the title that onPageSelected stored in the activity. This needs the host to be
        // ActivityMain, since mainActivity stays null otherwise.
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, String.valueOf(getActivity().getTitle()), true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        Article art = articles.get(position);
        // For example, categoryId 12 builds the condition "categoria=12". If no category matches,
        // the article's own name becomes the title.
        Category cat = Category.findFirst("categoria=" + art.categoryId);
        getActivity().setTitle(cat != null ? cat.name : art.name);
    }

    /**
     * Works on the child fragment manager passed in setupPager and builds a fresh ArticleFragment
     * for each position the pager asks for.
     */
    class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm, Context ctx) {
            super(fm);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleFragment.newInstance(articles.get(position));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jsItems = getArguments().getString("items", "");
        // The TypeToken gives Gson the element type, so each entry comes back as an Article
        // instead of a generic map.
        articles = (ArrayList<Article>) new Gson().fromJson(jsItems, new TypeToken<List<Article>>() {
        }.getType());
        initialPosition = getArguments().getInt("positionIni", 0);
        getArguments().getString("categoriaNombre");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which inflates whatever layoutId holds on the
        // first call.
        layoutId = R.layout.fragment_articulo_pager;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
