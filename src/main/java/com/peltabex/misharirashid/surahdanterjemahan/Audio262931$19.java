package com.peltabex.misharirashid.surahdanterjemahan;

import android.widget.Toast;

final class Audio262931$19 implements Runnable {
	final Audio262931 outer;
	
	Audio262931$19(Audio262931 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
