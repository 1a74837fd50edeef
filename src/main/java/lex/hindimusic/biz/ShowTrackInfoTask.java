/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings. Dialog 3 is removed first, and
 * showingTrackInfo is set just before dialog 2 is shown.
 */
package lex.hindimusic.biz;

final class ShowTrackInfoTask implements Runnable {

    final Audio47594 owner;
    final AudioItem item;

    ShowTrackInfoTask(final Audio47594 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned, so it works with this item's values.
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
