package com.dalvitix.dev9.englishaudiobiblekjv;

/** The tags read from an audio file; a tag the file lacks is "". */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
	/** The track number, e.g. "3" or "3/12". */
	public String track;
}
