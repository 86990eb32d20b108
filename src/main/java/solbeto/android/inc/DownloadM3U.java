package solbeto.android.inc;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import solbeto.android.AudioPlayerActivity;

/**
 * Reads the M3U playlist at the given URL in the background: every non-blank line that does not
 * start with "#" is one track URL. The tracks are then played by a ListPlayer on a thread of its
 * own. A playlist that can't be read, or holds no track, closes the player with its error toast.
 */
public class DownloadM3U extends AsyncTask<String, Void, String[]> {

	private AudioPlayerActivity activity;

	public DownloadM3U(final AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		List<String> uris = new ArrayList<String>();
		try {
			// Only the first URL is read; any further arguments are ignored.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed first, so blank lines and indented "#" lines (the header,
				// EXTINF) are skipped as well.
				if (line.length() > 0 && !line.startsWith("#")) {
					uris.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// A failure partway through keeps the tracks read so far; only an empty result counts
			// as an error below.
			System.out.println("(LMS) Reading the playlist failed: " + e.toString());
		}
		return uris.toArray(new String[uris.size()]);
	}

	@Override
	protected void onPostExecute(String[] uris) {
		// An unreachable playlist and one without tracks both arrive here as an empty array.
		if (uris.length == 0) {
			Toast.makeText(activity.getApplicationContext(), "An error occurred. Please try again", Toast.LENGTH_SHORT).show();
			// Cleared so no show counts as playing any more.
			AudioPlayerActivity.myParam = null;
			activity.finish();
			return;
		}
		// Runs on the UI thread, but playback runs on its own thread so the UI stays free.
		new Thread(new ListPlayer(activity, uris)).start();
	}
}
