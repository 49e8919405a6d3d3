/* Stand-in for the host's captions payload. */
package com.transsion.tvdata.bean;

import java.util.List;

public class BffCaptionsData {
    public List<Object> captions;
}
