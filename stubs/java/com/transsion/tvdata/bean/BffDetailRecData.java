/* Stand-in for the host's recommendations payload: titles and their pager. */
package com.transsion.tvdata.bean;

import java.util.List;
import java.util.Map;

public class BffDetailRecData {
    public List<BffSubjectInfo> items;
    public Map<String, Object> pager;
}
