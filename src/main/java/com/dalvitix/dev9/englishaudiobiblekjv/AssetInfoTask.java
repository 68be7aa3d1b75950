/*
 * Reads the tag metadata of an asset track for the track info lookup, giving
 * MediaMetadataRetriever the byte range the asset's descriptor covers.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** FileInfoTask for an asset, read through the AssetFileDescriptor given to execute (closed after). */
public class AssetInfoTask extends FileInfoTask {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	public AssetInfoTask(MetadataListener metadataListener) {
		super(metadataListener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		AssetFileDescriptor fd = (AssetFileDescriptor) source;
		try {
			// The descriptor can belong to a larger file, so offset and length pick out just this
			// asset's bytes.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// The finally block closes the descriptor even when setDataSource throws.
			fd.close();
		}
	}
}
