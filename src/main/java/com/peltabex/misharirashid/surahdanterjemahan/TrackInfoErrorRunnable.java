package com.peltabex.misharirashid.surahdanterjemahan;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio258586 owner;

    TrackInfoErrorRunnable(Audio258586 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
