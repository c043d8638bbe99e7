package com.velterio.skynav.entities;

import org.joda.time.DateTime;

/**
 * Holds a summary of one recorded GPS track, with sync id, start and end idents, times, duration
 * and share link.
 */
public class GpsTrack {
    public int id;
    public String syncedId;
    public String startIdent;
    public String endIdent;
    public long duration;
    public DateTime startTime;
    public DateTime endTime;
    public String shareUrl;
}
