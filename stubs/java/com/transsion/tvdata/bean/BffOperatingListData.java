/* Stand-in for the host's list data of a home, movie or TV screen: its rows. */
package com.transsion.tvdata.bean;

import java.util.List;

public class BffOperatingListData {
    public List<BffOperatingItem> items;
}
