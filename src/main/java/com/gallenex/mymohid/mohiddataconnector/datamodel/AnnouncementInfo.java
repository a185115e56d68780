/*
 * Holds one announcement's text and date as plain strings. Both are set by the constructor and can
 * be replaced through setters. Nothing is parsed or checked, so the date stays in whatever format
 * the caller supplied.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

public class AnnouncementInfo {

   private String announceText;
   private String announceDate;

    public AnnouncementInfo(String announceText, String announceDate) {
        this.announceText = announceText;
        this.announceDate = announceDate;
    }

    public String getAnnounceText() {
        return announceText;
    }

    public void setAnnounceText(String announceText) {
        this.announceText = announceText;
    }

    public String getAnnounceDate() {
        return announceDate;
    }

    public void setAnnounceDate(String announceDate) {
        this.announceDate = announceDate;
    }
}
