package com.dalvitix.dev9.englishaudiobiblekjv;

import android.os.AsyncTask;

/**
 * Base of the three "Track Info" fetches (StreamInfoTask, AssetInfoTask, FileInfoTask), so that a
 * screen keeps whichever one runs in a single field and cancels it. Params and result are Object
 * because some screens call execute on that field itself; each task casts its own argument.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** Receives the result on the main thread. */
	public interface Listener {
		/**
		 * The stream's statistics, ShoutcastInfo.empty() when there are none, or null when a
		 * metadata task could not read its file.
		 */
		void onTrackInfo(ShoutcastInfo info);

		/**
		 * Called before onTrackInfo when the statistics page of url could not be had: -1 when
		 * the fetch failed, -3 when the page is not in the 7.html format.
		 */
		default void onError(String url, int code) {
		}
	}
}
