/*
 * Hands the result of fetching one audio item to the player activity: a successful result goes to
 * playTrack together with that item, and the error message is kept in the activity's errorMessage
 * field only when the fetch was cancelled or failed.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class AudioItemFetchListener implements Fetcher.FetchListener 
{                		            	
    private final AudioItem item;
    private final Audioplayer_1618583322_03ccce62dd owner;
    
    AudioItemFetchListener(Audioplayer_1618583322_03ccce62dd audioActivity, AudioItem audioItem)
    {
		super();
		
		this.owner = audioActivity;
		this.item = audioItem;
    }


    @Override
    public final void onResult(FetchResult result)
    {
    	owner.playTrack(this.item, result);
    }
    
	@Override
	public final void onError(String message, int errorId) 
	{
		// Only a cancelled or failed fetch keeps the message
		if (errorId == Fetcher.ERROR_CANCELLED || errorId == Fetcher.ERROR_FAILED) {
			
			this.owner.errorMessage = message;
		}
	}
}
