package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Fills the activity's track fields from the loaded info and then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback 
{
	final private AudioItem item;
	final private AudioplayerActivity owner;

	TrackInfoLoadCallback(AudioplayerActivity audioActivity, AudioItem audioItem) {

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
    	owner.clearTrackInfoRequest();
		
    	owner.trackTitle = item.title;

		// When no info arrives, artist, album and genre are set to empty strings so the view never
		// shows values from a previous track.
		if (info != null) {
			
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		}
		else {
			
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";

		owner.trackFile = item.file;
		owner.updateTrackInfo();

		// Set before the refresh so the view sees the info as loaded.
		owner.trackInfoLoaded = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
    }
}
