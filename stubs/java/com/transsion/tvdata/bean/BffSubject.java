/* Stand-in for the host's title tile bean: the type the catalog counts (2 tv, 1 movie). */
package com.transsion.tvdata.bean;

public class BffSubject {
    public int subjectType;
}
