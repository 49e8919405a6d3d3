/* Stand-in for the host's row types, with the constants the code names. */
package com.transsion.tvdata.bean;

public enum BffTvOpsItemType { TV_OPS_UNKNOWN, TV_OPS_BANNER, TV_OPS_SUBJECT_LIST, TV_OPS_CUSTOM }
