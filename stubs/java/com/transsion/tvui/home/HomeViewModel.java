/*
 * Stand-in for the host's home screen model: C turns the list data into the rows the screen's
 * adapter shows, a holds them, and M refreshes the screen (counted in refreshes).
 */
package com.transsion.tvui.home;

import com.transsion.tvdata.bean.BffOperatingItem;
import com.transsion.tvdata.bean.BffOperatingListData;

import java.util.ArrayList;
import java.util.List;

public class HomeViewModel {
    public Object a;
    public int refreshes;

    public List<BffOperatingItem> C(BffOperatingListData data) { return new ArrayList<>(data.items); }

    public void M() { refreshes++; }
}
