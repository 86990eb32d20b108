package solbeto.android.inc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import solbeto.android.R;

/**
 * Shows the change log (res/raw/changelog.txt) once for each version of the app. The version
 * last shown is kept in the app's shared preferences when the dialog's OK is pressed.
 */
public class ChangeLog {

	/**
	 * The version shown last is kept under this key in the default shared preferences.
	 */
	private static final String VERSION_KEY = "PREFS_VERSION_KEY";

	private Context context;

	private SharedPreferences prefs;

	private String lastVersion, thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(VERSION_KEY, "");
		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			thisVersion = "";
		}
	}

	/**
	 * True when this version differs from the one whose change log was last dismissed.
	 */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	public AlertDialog getLogDialog() {
		return new AlertDialog.Builder(context)
		.setTitle("Change log")
		.setMessage(readLog())
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The version is recorded only here, so the log shows again on every start until
				// OK is pressed once.
				prefs.edit().putString(VERSION_KEY, thisVersion).commit();
			}
		})
		.create();
	}

	private String readLog() {
		StringBuilder log = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends, so each one is put back and the text always ends in a
				// newline.
				log.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			// On a read failure the dialog still opens, with whatever was read before the error.
			System.out.println("(LMS) Reading the change log failed: " + e.toString());
		}
		return log.toString();
	}
}
