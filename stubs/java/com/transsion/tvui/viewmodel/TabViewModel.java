/*
 * Stand-in for the host's movie and TV screen model: n turns the list data into the rows the
 * screen shows, a holds them, and b is the flow the screen observes.
 */
package com.transsion.tvui.viewmodel;

import com.transsion.tvdata.bean.BffOperatingItem;
import com.transsion.tvdata.bean.BffOperatingListData;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.w0;

public class TabViewModel {
    public Object a;
    public final w0 b = new w0();

    public List<BffOperatingItem> n(BffOperatingListData data) { return new ArrayList<>(data.items); }
}
