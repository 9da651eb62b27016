package com.sollario.httputils;

/**
 * A download kept by PS_ProgressDownloader: the Last-Modified value of the copy already on disk,
 * sent as If-Range when a partial file is resumed.
 */
public class PS_Download {

	/**
	 * Held as the raw header string so If-Range can send it unchanged.
	 */
	private String _lastModified;

	public PS_Download(String lastModified) {
		_lastModified = lastModified;
	}

	public String get_lastModified() {
		return _lastModified;
	}
}
