package com.dravedex.guias.alpelupe;

import app.util.DimenUtils;
import app.util.FontUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

/**
 * Dialog that asks the user to confirm exiting the app.
 * Shows a customizable message and lets the user cancel or confirm.
 * If confirmed, closes the app when the activity is destroyed.
 */
public class ActivityDialogSalir extends BaseActivity implements View.OnClickListener {
    private boolean exitConfirmed = false;
    /**
     * The prompt is passed through a static set by createIntentWithPrompt, not an intent extra, so
     * the last caller's value wins and recreation keeps it only while the process lives.
     */
    private static int exitPromptRes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_salir);

        // Initialize UI components
        View rootView = getWindow().getDecorView();
        FontUtil.applyTypeface(rootView, R.id.tvTitle, "Anivers.otf");
        FontUtil.applyTypeface(rootView, R.id.tvInfo, "Anivers.otf");
        FontUtil.applyTypeface(rootView, R.id.tvCancel, "Anivers.otf").setOnClickListener(this);
        FontUtil.applyTypeface(rootView, R.id.tvOK, "Anivers.otf").setOnClickListener(this);
        TextView info = findViewById(R.id.tvInfo);
        // After the process is recreated the prompt is 0 again, and the default one is shown.
        info.setText(exitPromptRes != 0 ? exitPromptRes : R.string.exit_prompt);

        // Add the extra views provided by the helper
        LinearLayout mainLayout = findViewById(R.id.dialogSalirRoot);
        ExitDialogHelper helper = ExitDialogHelper.getInstance();

        java.util.List<View> containers = helper.createActionButtons(this);
        for (View container : containers) {
            // RelativeLayout params are used although the views are added to a LinearLayout. Sizes
            // are in dp: 45 tall, 30 top margin, 45 side margins.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.height = DimenUtils.dpToPx(this, 45);
            params.topMargin = DimenUtils.dpToPx(this, 30);
            params.leftMargin = DimenUtils.dpToPx(this,45);
            params.rightMargin = DimenUtils.dpToPx(this,45);
            container.setLayoutParams(params);

            mainLayout.addView(container);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvCancel) {
            // Cancel reports result code 5, not RESULT_CANCELED; callers must test for 5.
            setResult(5, new Intent());
            finish();
        } else if (id == R.id.tvOK) {
            confirmExit();
        }
    }

    /**
     * Handles the exit confirmation.
     * Sets the flag to track that the user intended to exit and closes the dialog.
     */
    private void confirmExit() {
        exitConfirmed = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Kills the process only after a confirmed exit, and does it before super.onDestroy, so
        // nothing after this line runs in that case.
        if (exitConfirmed) {
            Process.killProcess(Process.myPid());
        }
        super.onDestroy();
    }

    /**
     * Creates an intent for launching the exit dialog with the default message.
     */
    public static Intent createIntent(Context context) {
        return createIntentWithPrompt(context, R.string.exit_prompt);
    }

    /**
     * Creates an intent for launching the exit dialog with a custom message.
     * Updates the static exit prompt resource ID.
     */
    public static Intent createIntentWithPrompt(
            Context context,
            int exitPromptRes
    ) {
        ActivityDialogSalir.exitPromptRes = exitPromptRes;

        return new Intent(context, ActivityDialogSalir.class);
    }
}
