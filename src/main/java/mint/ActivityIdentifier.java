package mint;

import android.app.Activity;

/**
 * Names an activity by its simple class name.
 */
class ActivityIdentifier {

	static String getActivityName(Activity activity) {
		// Simple name only: same-named classes in different packages give the same name.
		return activity.getClass().getSimpleName();
	}
}
