/* Stand-in for the fields the host's history and favourite rows share. */
package com.transsion.tvdata.db;

public class Entity {
    public String subjectId, id, title, coverUrl, thumbnail, dubs, subtitleSelectId, subtitleLanguageCode;
    public int ep, se, subjectType, totalEpisode;
    public long progress, timeStamp, totalDuration;

    @Override public String toString() { return subjectId + " \"" + title + "\" S" + se + "E" + ep + " at " + progress + " of " + totalDuration; }
}
