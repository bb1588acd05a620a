/*
 * Fills the player activity's track fields once track info arrives: it closes dialog 3, stops the
 * timeout timer, copies the item's title and path, and takes artist, album and genre from the
 * info, or blanks them when info is null. It then refreshes the views, marks the info ready,
 * rebuilds the track buttons and shows dialog 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class TrackInfoLoadCallback implements TrackInfoCallback 
{
	final private AudioItem item;
	final private Audioplayer_1618583322_03ccce62dd owner;

	TrackInfoLoadCallback(Audioplayer_1618583322_03ccce62dd audioActivity, AudioItem audioItem) {

		super();

    	this.owner = audioActivity;
    	this.item = audioItem;
    }


    /** 
     * TrackInfoCallback interface method
     */
    @Override
	public final void onTrackInfo(final TrackInfo info) 
    {
    	owner.removeDialog(3);
    	owner.cancelTimeoutTimer();
		
    	owner.title = item.title;

		if (info != null) {
			
			owner.artist = info.artist;
			owner.album = info.album;
			owner.genre = info.genre;
		}
		else {
			
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		// The comment is cleared every time, even when info is present.
		owner.comment = "";

		owner.path = item.path;
		owner.updateViews();

		owner.infoReady = true;
		owner.setupTrackButtons();
		owner.showDialog(2);
    }
}
