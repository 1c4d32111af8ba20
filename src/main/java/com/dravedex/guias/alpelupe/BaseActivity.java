package com.dravedex.guias.alpelupe;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.OrientationUtil;

/**
 * Base activity with optional translucent status bar and title view handling.
 */
public abstract class BaseActivity extends AppCompatActivity {
	protected  TextView titleView = null;
	/**
	 * Subclasses change this in a field initializer; it is read in onCreate before initContent, so
	 * assigning it later has no effect.
	 */
	protected boolean edgeToEdge = true;

	/** overridable initContent from onCreate
	 * initContent anulable desde onCreate.
     */
	protected abstract void initContent();

	/** overridable: OnAfterCreate from onCreate
	 * overrideable despues del onCreate.
     */
	protected void onAfterCreate() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// lock orientation and make the status bar translucent
		if (edgeToEdge) {
			OrientationUtil.lockPortrait(this);
			enableImmersive();
		}
		// Proceed to show content
		initContent();
		onAfterCreate();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar home button acts like the system back button.
			super.onBackPressed();
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (titleView != null) {
			titleView.setText(title);
		}
	}	
	
	/**
	 * Change layout to {@link WindowManager.LayoutParams#FLAG_TRANSLUCENT_STATUS} 
	 */
	private void enableImmersive() {
		// FLAG_TRANSLUCENT_STATUS requires API 19 (KitKat); older devices keep the normal status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}		
	}

}
