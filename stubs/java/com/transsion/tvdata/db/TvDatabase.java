/*
 * Stand-in for the host's Room database: q is the open database (null until p.b opens it), j0 the
 * favourites DAO and k0 the history DAO, each an in-memory table keyed by subjectId.
 */
package com.transsion.tvdata.db;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class TvDatabase {
    public static TvDatabase q;
    public static final Opener p = new Opener();
    final Table<CollectionEntity> favorites = new Table<>();
    final Table<HistoryEntity> history = new Table<>();

    public a j0() { return favorites::put; }

    public HistoryDao k0() { return history; }

    public static final class Opener {
        public synchronized TvDatabase b(Context context) {
            if (q == null) q = new TvDatabase();
            return q;
        }
    }

    /** Rows by subjectId; a put adds or updates, a remove deletes. */
    static class Table<T extends Entity> implements HistoryDao {
        public final Map<String, T> rows = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        synchronized Object put(Object row, boolean remove, Object continuation) {
            if (remove) rows.remove(((Entity) row).subjectId); else rows.put(((Entity) row).subjectId, (T) row);
            return kotlin.Unit.INSTANCE;
        }

        @Override public Object g(HistoryEntity row, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) { return put(row, false, continuation); }

        @Override public Object d(HistoryEntity row, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) { return put(row, true, continuation); }
    }

    public Map<String, CollectionEntity> favorites() { return favorites.rows; }

    public Map<String, HistoryEntity> history() { return history.rows; }
}
