/*
 * Detects session boundaries from a UTC seconds timestamp and a session id kept in default shared
 * preferences. saveTimestampAsync stores the pair. trackActivity runs on an executor, logs a view,
 * then reads and clears the pair to judge whether the previous session ended. setApplication must
 * run first, because every preference access goes through the stored Application.
 */
package mint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Tracks session with app
 * 
 */
class SessionTracker {

	private static Application application = null;
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor prefsEditor = null;
	private static final ExecutorHolder executor = new ExecutorHolder();

	private static class SessionInfo {
		long timestamp = 0;
		String sessionId = "";

		public SessionInfo(long timestamp, String sessionId) {
			this.timestamp = timestamp;
			this.sessionId = sessionId;
		}
	}

	static void trackActivity(final Activity activity) {
		if (activity == null) {
			return;
		}
		executor.getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				Settings.lastActivityName = ActivityIdentifier.getActivityName(activity);
				Session.logView(activity.getClass().getName(), null);
				checkPreviousSession();
			}
		});

	}

	static void saveTimestampAsync() {
		executor.getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				saveTimestamp();
			}
		});
	}

	/**
	 * The pair is cleared before the checks, so each stored pair is judged once. A zero timestamp
	 * or an empty id means there is nothing to close.
	 */
	private synchronized static void checkPreviousSession() {
		SessionInfo session = readAndClearSession();
		long ts = session.timestamp;
		String sessionId = session.sessionId;
		if (ts == 0 || TextUtils.isEmpty(sessionId)) {
			return;
		}
		Calendar calendar = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
		// Both values are in seconds. If the last ping, divided by 1000 below, is later than the
		// stored timestamp, only a session end is saved.
		long currentTimeStamp = calendar.getTimeInMillis() / 1000L; // Convert
																	// ms to
																	// sec;
		if(PingManager.getLastPingTime(application.getApplicationContext())/ 1000L>ts)
			Article.sessionEnd(application.getApplicationContext(), ts, sessionId).save();
		else if (currentTimeStamp - ts > 5 * 60) {
			// Otherwise, more than 300 seconds since the stored timestamp ends that session and
			// starts a new one. For example, stored 1000 and now 1400 gives 400 > 300, while now
			// 1200 gives 200 and nothing happens.
			Article.sessionEnd(application.getApplicationContext(), ts, sessionId).save();
			PingManager.saveLastPingTime(application.getApplicationContext());
			Article.sessionStart().send(true);
		}
	}

	private synchronized static SessionInfo readAndClearSession() {
		initPrefs(application.getApplicationContext());
		Long ts = prefs.getLong("LASTMINTTIMESTAMP", 0);
		String sessionId = prefs.getString("LASTMINTTIMESESSIONID", "");
		// Resetting to the defaults used on read makes the next read find nothing to close.
		prefsEditor.putLong("LASTMINTTIMESTAMP", 0).putString("LASTMINTTIMESESSIONID", "").apply();
		return new SessionInfo(ts, sessionId);
	}

	@SuppressLint("CommitPrefEdits")
	private synchronized static void initPrefs(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (prefsEditor == null) {
			prefsEditor = prefs.edit();
		}
	}

	/**
	 * Only the first Application is kept; later calls are ignored.
	 */
	static void setApplication(Application application) {
		if (SessionTracker.application == null) {
			SessionTracker.application = application;
		}
	}

	private synchronized static void saveTimestamp() {
		initPrefs(application.getApplicationContext());
		Calendar calendar = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
		long timestamp = calendar.getTimeInMillis() / 1000L; // Convert ms to
																// sec
		prefsEditor.putLong("LASTMINTTIMESTAMP", timestamp).putString("LASTMINTTIMESESSIONID",
				BaseEvent.getSessionId()).apply();
	}
}
