/*
 * Data holder for a track upload reply: track ID, presigned request and short URL.
 */
package com.velterio.skynav.webservices;

public class TrackUploadResponse {

	public String TrackID;
	public String PreSignedRequest;
	public String ShortUrl;
}
