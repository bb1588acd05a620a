package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Hands fetch results for one audio item back to the activity that started the fetch.
 */
final class AudioItemFetchListener implements Fetcher.DownloadListener 
{                		            	
    private final AudioItem item;
    private final AudioplayerActivity owner;
    
    AudioItemFetchListener(AudioplayerActivity audioActivity, AudioItem audioItem)
    {
		super();
		
		this.owner = audioActivity;
		this.item = audioItem;
    }


    @Override
    public final void onFetchFinished(PlaylistResult result)
    {
    	owner.handleFetchFinished(this.item, result);
    }
    
	@Override
	public final void onFetchMessage(String title, int progress) 
	{
		// Only the codes -3 and -1 keep the message
		if (progress == -3 || progress == -1) {
			
			this.owner.fetchMessage = title;
		}
	}
}
