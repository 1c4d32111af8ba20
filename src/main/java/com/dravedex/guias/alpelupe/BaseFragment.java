/*
 * Base for fragments that inflate one layout, which the subclass picks through layoutId, and keep
 * that view when the fragment's view is rebuilt. setupViews runs only after the first inflate. The
 * host activity is cached in two typed fields in onCreate.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * Set only when the host is ActivityMain, and null otherwise; subclasses that call it need
     * that host.
     */
    protected ActivityMain mainActivity;
    protected int layoutId;
    protected View rootView = null;
    protected AppCompatActivity activity;

    protected abstract void setupViews();

    protected boolean useCustomToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        if (getActivity() instanceof ActivityMain) {
            mainActivity = (ActivityMain) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // La vista se infla una sola vez y se reutiliza
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);
            // Runs after rootView is assigned, so subclasses can look up their views in it.
            setupViews();
        }
        return rootView;
    }
}
