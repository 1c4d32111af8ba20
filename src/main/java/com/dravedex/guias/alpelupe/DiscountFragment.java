/*
 * Shows a single discount text passed in through newInstance, with both the title and the discount
 * drawn in the same custom font. The text is read from the arguments in onCreate, before
 * setupViews fills the inflated view.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.descubremurcia.R;

import listener.MapItemListener;

import app.util.FontUtil;

public class DiscountFragment extends BaseFragment implements MapItemListener {

    private String discount;

    public static Fragment newInstance(String discount) {
        Fragment f = new DiscountFragment();
        Bundle args = new Bundle();
        args.putString("discount", discount);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void setupViews() {
        FontUtil.applyTypeface(rootView, R.id.tvTitle, "Anivers.otf");
        // applyTypeface returns the TextView it styled, which then receives the discount. A null
        // argument leaves the text empty.
        TextView tv = FontUtil.applyTypeface(rootView, R.id.tvDiscount, "Anivers.otf");
        tv.setText(discount);
    }

    @Override
    public void onPageResumed() {
        // Shows the back icon and passes no title text. This relies on the host being
        // ActivityMain.
        mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        discount = getArguments().getString("discount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which inflates this layout on the first call.
        layoutId = R.layout.fragment_code_sticker;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
