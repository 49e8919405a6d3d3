/* Stand-in for the host's history DAO: g adds or updates a row, d removes it. */
package com.transsion.tvdata.db;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface HistoryDao {
    Object g(HistoryEntity row, Continuation<? super Unit> continuation);

    Object d(HistoryEntity row, Continuation<? super Unit> continuation);
}
