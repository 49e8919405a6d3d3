/*
 * Stand-in for the host's row bean, filled by SelectBridge.gson: its id, title, position, type,
 * subjects (title tiles) and icons (brand tiles, with their deep link and image url).
 */
package com.transsion.tvdata.bean;

import java.util.List;

public class BffOperatingItem {
    public String opId, title;
    public int position;
    public BffTvOpsItemType type;
    public List<BffSubject> subjects;
    public List<Icon> icons;

    public static class Icon {
        public String deepLink;
        public Image image;
    }

    public static class Image {
        public String url;
    }

    @Override public String toString() { return position + " " + opId + " \"" + title + "\" " + type + " subjects " + (subjects == null ? 0 : subjects.size()) + " icons " + (icons == null ? 0 : icons.size()); }
}
