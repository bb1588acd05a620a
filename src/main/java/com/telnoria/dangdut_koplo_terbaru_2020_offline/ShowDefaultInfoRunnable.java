package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Fallback that shows dialog 2 with just the item's title and file and every other field blank.
 */
final class ShowDefaultInfoRunnable implements Runnable 
{
	private final AudioItem item;
	private final AudioplayerActivity owner;

	ShowDefaultInfoRunnable(final AudioplayerActivity audioActivity, final AudioItem audioItem) {

		super();

		this.owner = audioActivity;
    	this.item = audioItem;
    }


    /** 
     * Runnable interface method
     */
    @Override
	public final void run() 
    {
    	owner.removeDialog(3);
    	
    	owner.clearTrackInfoRequest();
		// Unlike TrackInfoLoadCallback, this refreshes the view before the fields are set and
		// before trackInfoLoaded is true.
		owner.refreshTrackInfoView();
		
    	owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
    	owner.trackFile = this.item.file;
    	owner.updateTrackInfo();
    	
    	owner.trackInfoLoaded = true;
    	
    	owner.showDialog(2);

    }
}
