package com.peltabex.misharirashid.surahdanterjemahan;

import android.widget.Toast;

/** Shows a message when track info could not be fetched. */
final class Audio258583$19
	implements Runnable
{
	final Audio258583 outer;
	
	Audio258583$19(Audio258583 audio) {
		outer=audio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the message appears. The outer activity is the toast's
		// context.
		outer.removeDialog(3);
		Toast.makeText(
			outer,											// context
			R.string.unable_to_get_track_info,	// message
			Toast.LENGTH_LONG									// duration
			).show ();
	}
}
