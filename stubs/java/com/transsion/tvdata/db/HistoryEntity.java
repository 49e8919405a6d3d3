/* Stand-in for the host's history row. */
package com.transsion.tvdata.db;

public class HistoryEntity extends Entity {
}
