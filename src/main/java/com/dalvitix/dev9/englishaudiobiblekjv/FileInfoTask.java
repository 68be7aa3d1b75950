package com.dalvitix.dev9.englishaudiobiblekjv;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year, genre, track) of the audio file at a URI (a remote
 * file or a path) with MediaMetadataRetriever. A MetadataListener gets the TrackMetadata, or null
 * when the file can't be read; a TrackInfoTask.Listener gets ShoutcastInfo.empty() (no
 * statistics), or null.
 */
public class FileInfoTask extends TrackInfoTask {
	private static final String TAG = "FileInfoTask";

	private final Listener listener;
	private final MetadataListener metadataListener;

	public FileInfoTask(Listener listener) {
		this.listener = listener;
		this.metadataListener = null;
	}

	public FileInfoTask(MetadataListener metadataListener) {
		this.listener = null;
		this.metadataListener = metadataListener;
	}

	/** Points the retriever at the source given to execute. */
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			metadata.track = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
			return metadata;
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to read the metadata of " + params[0], e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Log.w(TAG, "release", e);
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	@Override
	protected void onPostExecute(Object result) {
		TrackMetadata metadata = (TrackMetadata) result;
		if (metadataListener != null) metadataListener.onMetadataLoaded(metadata);
		if (listener != null) listener.onTrackInfo(metadata != null ? ShoutcastInfo.empty() : null);
	}
}
