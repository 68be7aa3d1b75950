package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * The statistics a SHOUTcast server shows on its 7.html page: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one "no statistics" instance; callers compare with it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Parses the body of a 7.html page; anything else gives empty(). */
	public static ShoutcastInfo parse(String html) {
		if (html == null) return EMPTY;
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return EMPTY;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
