/*
 * Receives the result of a metadata load for one AudioItem. Success shows the track info on the
 * owning screen. Error codes -3 and -1 keep the returned HTML in owner.lastBadHtml.
 */
package lex.hindimusic.biz;

final class MetadataLoadCallback implements MetadataLoadTask.Listener {

    final Audio47594 owner;
    final AudioItem item;

    MetadataLoadCallback(final Audio47594 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadError(final String html, final int code) {
        // Both listed codes reach the same assignment; other codes leave lastBadHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoadComplete(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

}
