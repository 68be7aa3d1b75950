package com.dalvitix.dev9.englishaudiobiblekjv;

/** Receives the result of AssetInfoTask or FileInfoTask on the main thread. */
public interface MetadataListener {
	/** The file's tags, or null when the file could not be read. */
	void onMetadataLoaded(TrackMetadata metadata);
}
