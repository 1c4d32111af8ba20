/*
 * Supplies the QR scan screen with its layout, view-id names, text mappings, starting visibilities
 * and a text watcher, through one lazily created instance. getVisibilityForId hides the go button
 * and the no-code text at the start. The watcher returned by createSearchWatcher then switches
 * those two views as the typed text becomes empty or non-empty, and it hides the info button on
 * every edit.
 */
package com.dravedex.guias.alpelupe;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

public class QrScanResources {
    public static QrScanResources instance = null;

    private QrScanResources() {
    }

    public static QrScanResources getInstance() {
        if (instance == null) {
            instance = new QrScanResources();
        }
        return instance;
    }

    public int getLayoutResId() {
        return R.layout.activity_qr_exploravia;
    }

    public String getIdName(int id) {
        // Ids other than the three listed return an empty string, not null.
        String resourceName = "";
        switch (id) {
            case (R.id.bAppGeneral):
                resourceName = "appGeneral";
                break;
            case (R.id.goButton):
                resourceName = "goButton";
                break;
            case (R.id.infoButton):
                resourceName = "infoButton";
                break;
            default:
                break;
        }
        return resourceName;
    }

    /**
     * Maps four view ids to the string resources they should display. Any other id is returned
     * unchanged, so callers can pass every id through this method.
     */
    public int translateId(int resourceId) {
        switch (resourceId) {
            case (R.id.titleZona):
                resourceId = R.string.main_municipios;
                break;
            case (R.id.tvEscanea):
                resourceId = R.string.qr_escanea_line1;
                break;
            case (R.id.tvEscanea2):
                resourceId = R.string.qr_escanea_line2;
                break;
            case (R.id.tvNoCode):
                resourceId = R.string.qr_nocode;
                break;
            default:
                break;
        }
        return resourceId;
    }

    public int getVisibilityForId(int id) {
        // Only goButton and tvNoCode start out GONE; this matches the state the watcher sets for
        // an empty field.
        int visibility = View.VISIBLE; //By default, all visible
        switch (id) {
            case (R.id.goButton):
            case (R.id.tvNoCode):
                visibility = View.GONE;
                break;
            default:
                break;
        }
        return visibility;
    }

    public TextWatcher createSearchWatcher(Button goButton, View tvNoCode, TextView infoButton) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
                // Example: typing "A" shows goButton and hides tvNoCode. Deleting back to an empty
                // field reverses both.
                if (seq.length() > 0) {
                    goButton.setVisibility(View.VISIBLE);
                    tvNoCode.setVisibility(View.GONE);
                } else {
                    goButton.setVisibility(View.GONE);
                    tvNoCode.setVisibility(View.VISIBLE);
                }
                // Runs on every change whether the text is empty or not, so once the user edits
                // the field, infoButton stays hidden.
                infoButton.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        };
    }

}
