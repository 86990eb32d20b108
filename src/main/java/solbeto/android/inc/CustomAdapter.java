/*
 * Shows track titles using ArrayAdapter's own row filling and makes each row's txtTitle view a tap
 * target that jumps the shared ListPlayer to that row. The context must be an AudioPlayerActivity,
 * because the click handler casts it to reach its fields.
 */
package solbeto.android.inc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import solbeto.android.AudioPlayerActivity;
import solbeto.android.R;

public class CustomAdapter extends ArrayAdapter<String>{
	Context mContext;
	List<String> dataObjects;
	public CustomAdapter(Context context,int layoutResourceId, 
			int textViewResourceId,List<String> listtitle) {
		super(context, layoutResourceId, textViewResourceId, listtitle);
		mContext = context;
		dataObjects = listtitle;}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and sets its text; only the click listener is
		// added here.
		View view = super.getView(position, convertview, parent);
		TextView tv = (TextView) view.findViewById(R.id.txtTitle);
		tv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				((AudioPlayerActivity) mContext).shown=false;
				if(((AudioPlayerActivity) mContext).pauseresumeBtn.getTag() == "pause")
				{
					((AudioPlayerActivity) mContext).pauseresumeBtn.setImageResource(R.drawable.pauseresumebtn_pause);
					((AudioPlayerActivity) mContext).pauseresumeBtn.setTag("play");

				}
				if(((AudioPlayerActivity) mContext).pauseresumeBtn.isEnabled())
				{
					// The row position becomes ListPlayer's currentIndex, so row order must match
					// the uris order; nothing happens while the button is disabled.
					AudioPlayerActivity.listPlayer.GoToSong(position);
				}
		}
		});
		return view;
}

}
