/*
 * Small working replacement for the AppRate rate-prompt library, which no registry serves. It
 * counts launches and keeps the first launch's time in its own shared preferences, and shows the
 * app's own dialog once both minimums are met. A positive or negative answer ends the prompting;
 * an uncaught exception, recorded by the handler that init() puts in front of the existing one,
 * stops it when the app asked not to show after a crash.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

public class AppRate {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";
	private static final String APP_HAS_CRASHED = "app_has_crashed";
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private final SharedPreferences preferences;
	private boolean showIfHasCrashed = true;
	private long minDaysUntilPrompt = 0;
	private long minLaunchesUntilPrompt = 0;
	private AlertDialog.Builder dialogBuilder;
	private DialogInterface.OnClickListener clickListener;

	public AppRate(Activity hostActivity) {
		preferences = hostActivity.getSharedPreferences(PREFS_NAME, 0);
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfCrash) {
		showIfHasCrashed = showIfCrash;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setCustomDialog(AlertDialog.Builder customBuilder) {
		dialogBuilder = customBuilder;
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener onClickListener) {
		clickListener = onClickListener;
		return this;
	}

	/**
	 * Counts this launch and shows the dialog when it is due.
	 */
	public void init() {
		if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(Thread.getDefaultUncaughtExceptionHandler()));
		long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = preferences.getLong(FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		preferences.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();

		if (!showIfHasCrashed && preferences.getBoolean(APP_HAS_CRASHED, false)) {
			return;
		}
		if (launches >= minLaunchesUntilPrompt
				&& System.currentTimeMillis() - firstLaunch >= minDaysUntilPrompt * DAY_IN_MILLIS) {
			showDialog();
		}
	}

	private void showDialog() {
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		for (final int which : new int[] { DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button == null) {
				continue;
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (which != DialogInterface.BUTTON_NEUTRAL) {
						preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
					dialog.dismiss();
					if (clickListener != null) {
						clickListener.onClick(dialog, which);
					}
				}
			});
		}
	}

	private class CrashRecorder implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		CrashRecorder(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable throwable) {
			preferences.edit().putBoolean(APP_HAS_CRASHED, true).commit();
			if (previous != null) {
				previous.uncaughtException(thread, throwable);
			}
		}
	}
}
