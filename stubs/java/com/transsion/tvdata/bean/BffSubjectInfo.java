/* Stand-in for the host's detail payload: the fields of the JSON NativeDetail builds for a title. */
package com.transsion.tvdata.bean;

import java.util.List;
import java.util.Map;

public class BffSubjectInfo {
    public String subjectId, title, description, releaseDate, genre, imdbRatingValue, ops, area, countryName, corner, updateStatus;
    public int subjectType, duration, totalEpisode, currentEpisode;
    public boolean hasResource, hasStream, isVip;
    public Map<String, Object> cover;
    public List<Object> staffList, tags;
}
