/* Stand-in for the host's favourite (My List) row. */
package com.transsion.tvdata.db;

public class CollectionEntity extends Entity {
}
