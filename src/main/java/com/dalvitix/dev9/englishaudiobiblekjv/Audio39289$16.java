package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callback for one item; a completed result is handed to showTrackInfo together with that
 * item.
 */
final class Audio39289$16 implements 
TrackInfoTask.Listener {		

	    final Audio39289 this$0;
	    final AudioItem val$item;

	    @Override
	    public final void onTrackInfo(ShoutcastInfo result)
	    {
	        this$0.showTrackInfo(val$item, result);
	    }

	    @Override
	    public final void onError(String url, int code)
	    {
	        // Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
	        if(code == -3 || code == -1)
	            this$0.lastBadHtml = url;
	    }

	    Audio39289$16(final Audio39289 this$0, final AudioItem val$item){
			
	        this.this$0 = this$0;
	        this.val$item = val$item;
		}
	}
