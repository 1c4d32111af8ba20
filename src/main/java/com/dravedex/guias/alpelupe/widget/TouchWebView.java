package com.dravedex.guias.alpelupe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that keeps its touch gestures: while a finger is on the page, the parents (drawer,
 * pagers) do not take the gesture over, so the page scrolls in every direction.
 */
public class TouchWebView extends WebView {

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asked on every event, as the parent clears the flag when a gesture ends; otherwise a
        // drawer or pager could take a sideways scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
