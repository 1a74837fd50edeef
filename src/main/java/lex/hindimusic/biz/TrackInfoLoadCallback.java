/*
 * Receives looked-up track info for one AudioItem and shows it in the owner's track-info dialog.
 * Artist, album and year come from the TrackInfo, or are empty strings when it is null. Title and
 * description come from the item, and shoutcast is always cleared.
 */
package lex.hindimusic.biz;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio47594 owner;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio47594 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are applied, while ShowTrackInfoTask
        // prepares the dialog before setting them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
