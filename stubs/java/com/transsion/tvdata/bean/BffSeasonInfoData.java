/* Stand-in for the host's seasons payload: each season's number, episode count and episodes. */
package com.transsion.tvdata.bean;

import java.util.List;
import java.util.Map;

public class BffSeasonInfoData {
    public String subjectId;
    public int subjectType;
    public List<Season> seasons;

    public static class Season {
        public int se, maxEp;
        public List<Integer> allEp;
        public List<Map<String, Object>> resolutions;
    }
}
