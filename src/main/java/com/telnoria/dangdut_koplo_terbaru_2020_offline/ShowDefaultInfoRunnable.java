package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Fallback that shows dialog 2 with just the item's title and file and every other field blank.
 */
final class ShowDefaultInfoRunnable implements Runnable 
{
	private final AudioItem item;
	private final Audioplayer_1618583322_03ccce62dd owner;

	ShowDefaultInfoRunnable(final Audioplayer_1618583322_03ccce62dd audioActivity, final AudioItem audioItem) {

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
    	
    	owner.cancelTimeoutTimer();
		// Unlike TrackInfoLoadCallback, this refreshes the view before the fields are set and
		// before infoReady is true.
		owner.setupTrackButtons();
		
    	owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
    	owner.path = this.item.path;
    	owner.updateViews();
    	
    	owner.infoReady = true;
    	
    	owner.showDialog(2);

    }
}
