package com.dalvitix.dev9.englishaudiobiblekjv;

/** The tags read from an audio file; a tag the file lacks is null. */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
