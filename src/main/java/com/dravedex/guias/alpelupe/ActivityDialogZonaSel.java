package com.dravedex.guias.alpelupe;

import model.Zone;
import app.list.ZoneAdapter;
import app.util.FontUtil;
import app.util.Prefs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;

import app.model.ItemActionListener;

/**
 * Zone selection dialog activity.
 * Allows the user to view available zones, select one by tapping it, and confirm the choice.
 * When a place is already stored, offers a shortcut to open the resources screen.
 */
public class ActivityDialogZonaSel extends BaseGridActivity implements ItemActionListener, View.OnClickListener {
    private TextView zoneTitle;
    private TextView okButton;
    private ImageView zoneImage;
    private LinearLayout resourcesLayout;
    private ArrayList<Zone> zones;
    private Zone selectedZone;
    private ZoneAdapter adapter;

    /**
     * Creates the intent for opening this zone selection screen.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityDialogZonaSel.class);
    }

    /**
     * Called when the activity is created.
     * Disables edge-to-edge mode before calling the parent's onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * Initializes the UI for the zone selection dialog.
     * Sets up the layout, loads the zone image/title, applies typefaces,
     * and configures click listeners for buttons and the resources shortcut.
     */
    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_zona_sel);
        super.initContent();

        QrScanResources qrScanRes = QrScanResources.getInstance();

        View contentView = getWindow().getDecorView();

        // Initialize UI components
        this.zoneImage = this.findViewById(R.id.imageZona);
        this.okButton = this.findViewById(R.id.tvOK);
        this.resourcesLayout = this.findViewById(R.id.llResources);
        this.zoneTitle = this.findViewById(R.id.titleZona);
        // The title text is resolved through the helper's id translation with "" as the format
        // argument.
        this.zoneTitle.setText(getString(qrScanRes.translateId(this.zoneTitle.getId()), ""));

        FontUtil.applyTypeface(contentView, R.id.titleZona, "Anivers.otf");
        FontUtil.applyTypeface(contentView, R.id.tvCancel, "Anivers.otf")
                .setOnClickListener(this);

        FontUtil.applyTypeface(contentView, R.id.tvOK, "Anivers.otf")
                .setOnClickListener(this);
        this.resourcesLayout.setOnClickListener(this);

        updateState();
    }

    @Override
    protected void setupAdapter() {
        this.zones = ExitDialogHelper.getInstance().getZones();
    }

    /**
     * Loads zones into the grid recycler view and attaches the adapter.
     */
    @Override
    protected void loadData() {
        adapter = new ZoneAdapter(this, zones, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles click events for cancel, OK, and resources shortcut views.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tvCancel) {
            closeDialog();
        } else if (viewId == R.id.tvOK) {
            confirmZone();
        } else if (viewId == R.id.llResources) {
            openResources();
        }
    }

    /**
     * Updates the selection UI based on current app state.
     * Hides the title when a place is stored; otherwise hides the resources
     * shortcut and shows the title. Enables the OK button only when a zone is selected.
     */
    private void updateState() {
        // A stored place (id > 0) hides the title and leaves the resources shortcut visible.
        // Otherwise the shortcut is hidden.
        if (Prefs.getLong("lugar.id", 0) > 0) {
            zoneTitle.setVisibility(View.GONE);
        } else {
            this.resourcesLayout.setVisibility(View.GONE);
            this.zoneTitle.setVisibility(View.VISIBLE);
        }

        if (selectedZone != null) {
            // OK is disabled rather than unhooked, so confirmZone normally runs only with a zone
            // selected.
            this.okButton.setEnabled(true);
            this.okButton.setTextColor(Color.WHITE);
        } else {
            this.okButton.setEnabled(false);
            this.okButton.setTextColor(Color.rgb(148, 156, 167)); // #949CA7
        }
    }

    /**
     * Closes the dialog without confirming a selection.
     */
    private void closeDialog() {
        finish();
    }

     /**
     * Returns the selected zone's app code to the caller.
     * If no zone is selected, returns RESULT_OK with no extras.
     */
    private void confirmZone() {
        Intent resultIntent = new Intent();
        if(selectedZone != null) {
            resultIntent.putExtra("APP_CODE", selectedZone.getCode());
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Opens the main activity and asks it to open the resources screen.
     */
    private void openResources() {
        Intent mainIntent = ActivityMain.Companion.createIntent(this, false, false);
        // The flag asks the main activity to open resources. This dialog stays open behind it.
        mainIntent.putExtra("APP_OPEN_RESOURCES", true);

        startActivity(mainIntent);
    }

    /**
     * Handles zone item clicks from the adapter.
     * Updates the selected zone, resets previous checks, updates the preview image,
     * and refreshes the UI state.
     */
    @Override
    public void onItemClick(View view, Object item, int position) {
        if (item instanceof Zone) {
            Zone zone = (Zone) item;
            if (view.getId() == R.id.ivCheck) {
                // Clears the old checks before setting the new one, so only the tapped row shows
                // as checked.
                clearZoneChecks();
                selectedZone = zone;

                ((ImageView) view).setImageResource(R.drawable.cb_categoria_sel_si);
                this.zoneImage.setImageDrawable(getResources().getDrawable(zone.getImageResId()));

                updateState();
            }
        }
    }

    /**
     * Resets the check icon for all visible zone rows.
     * Only affects rows currently bound to a ZoneHolder.
     */
    private void clearZoneChecks() {
        for (int i = 0; i < zones.size(); i++) {
            // Only rows bound to a holder are reset. Off-screen rows depend on the adapter
            // redrawing them when they come back into view.
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof ZoneAdapter.ZoneHolder) {
                ZoneAdapter.ZoneHolder holder = (ZoneAdapter.ZoneHolder) viewHolder;
                holder.check.setImageResource(R.drawable.cb_categoria_sel_no);
            }
        }
    }
}
