package solbeto.android;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A device gives an app that targets below SDK 30 a toast view holding the message; Robolectric
 * gives none. This shadow gives each makeText toast a TextView with id android.R.id.message.
 */
@Implements(Toast.class)
public class ToastWithViewShadow extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView message = new TextView(context);
		// Code that looks up the message by this id, as it would on a device below SDK 30, finds
		// this TextView instead of null.
		message.setId(android.R.id.message);
		message.setText(text);
		toast.setView(message);
		return toast;
	}
}
