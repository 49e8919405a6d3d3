/* Stand-in for the host's dubs payload. */
package com.transsion.tvdata.bean;

import java.util.List;

public class BffDubInfoData {
    public List<Object> items;
}
