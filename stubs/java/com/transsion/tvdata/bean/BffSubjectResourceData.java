/* Stand-in for the host's resources payload: one page of episodes (or the film) and its pager. */
package com.transsion.tvdata.bean;

import java.util.List;
import java.util.Map;

public class BffSubjectResourceData {
    public String subjectId, subjectTitle;
    public int subjectType, resolution, totalEpisode, duration;
    public List<Map<String, Object>> items, collectionResolutions;
    public Map<String, Object> pager, cover;
}
