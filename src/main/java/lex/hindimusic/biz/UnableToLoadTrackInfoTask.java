/*
 * Removes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * loaded.
 */
package lex.hindimusic.biz;

import android.widget.Toast;

final class UnableToLoadTrackInfoTask implements Runnable {

    final Audio47594 owner;

    UnableToLoadTrackInfoTask(final Audio47594 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
