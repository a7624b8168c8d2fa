package com.peltabex.misharirashid.surahdanterjemahan;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user, in a long toast, that no track info could be got.
 */
final class Audio258598TrackInfoFailure implements Runnable
{
	final Audio258598 audio;

	Audio258598TrackInfoFailure(Audio258598 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
