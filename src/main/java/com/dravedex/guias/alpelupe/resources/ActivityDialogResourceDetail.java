/*
 * Shows one resource and the apps that offer it. The resource id comes from the "recurso" extra
 * that newIntent writes, and each row from Resource.find(null) with that resourceId is kept. The
 * first kept row's name, as HTML, is the description, and ResourceAdapter lists every kept row.
 * Tapping a row starts ChangeCodeActivity with that row's appCode and closes the dialog.
 */
package com.dravedex.guias.alpelupe.resources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.data.Resource;
import app.guide.adapter.ResourceAdapter;
import app.model.ItemActionListener;
import app.util.FontUtil;

import com.dravedex.guias.alpelupe.BaseGridActivity;
import com.dravedex.guias.alpelupe.ChangeCodeActivity;
import com.dravedex.guias.descubremurcia.R;

import java.util.LinkedList;

/**
 * Dialog showing a resource and the apps that offer it; an app's row opens that app's code in
 * {@link ChangeCodeActivity}.
 */
public class ActivityDialogResourceDetail extends BaseGridActivity implements ItemActionListener {
    private LinkedList<Resource> apps;

    public static Intent newIntent(Context ctx, long resourceId) {
        Intent intent = new Intent(ctx, ActivityDialogResourceDetail.class);
        intent.putExtra("recurso", resourceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        // One row per app offering the resource.
        long resourceId = getIntent().getLongExtra("recurso", 0);
        // The list is built before super.onCreate, so it already holds every matching row when the
        // base setup runs.
        apps = new LinkedList<>();
        for (Resource r : Resource.find(null)) {
            if (r.resourceId == resourceId) apps.add(r);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_marker);
        super.initContent();
        findViewById(R.id.closeButton).setOnClickListener(view -> finish());
        TextView description = FontUtil.applyTypeface(getWindow().getDecorView(), R.id.tvDescription, "Anivers.otf");
        // getFirst throws NoSuchElementException when no row matched the id; all kept rows share
        // the resource, so the first row's name stands for all of them.
        description.setText(Html.fromHtml(apps.getFirst().name));
    }

    @Override
    protected void setupAdapter() {
        recyclerView.setAdapter(new ResourceAdapter(this, apps, this));
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onItemClick(View view, Object item, int position) {
        Intent intent = new Intent(this, ChangeCodeActivity.class);
        // The row's item is a Resource, and its appCode selects the code to load; no RELOAD_QR
        // extra is sent here.
        intent.putExtra("APP_CODE", ((Resource) item).appCode);
        startActivity(intent);
        finish();
    }
}
