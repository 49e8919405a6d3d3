/* Stand-in for the host's favourites DAO: d adds or updates a row, e removes it. */
package com.transsion.tvdata.db;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface a {
    Object put(Object row, boolean remove, Object continuation);

    default Object d(CollectionEntity row, Continuation<? super Unit> continuation) { return put(row, false, continuation); }

    default Object e(CollectionEntity row, Continuation<? super Unit> continuation) { return put(row, true, continuation); }
}
