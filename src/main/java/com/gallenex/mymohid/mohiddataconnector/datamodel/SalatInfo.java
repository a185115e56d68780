/*
 * Holds one salat entry's display and alert state: title, time text, tag, mute button id, mute and
 * text flags, pending intents for mute and alert, hour and minute ints, and a millisecond gap. The
 * hour and minute ints are not kept in step with salat_time; they change only through
 * setSalatHrsMinsInt, which parses a 12-hour time string, or through their setters. The gap is
 * either computed from two hour/minute pairs or set directly.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import android.app.PendingIntent;

import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SalatInfo {
    private String salat_title;
    private String salat_time;
    private int salat_tag;
    private int mute_btn_id;
    private String salat_start_time;
    private Boolean is_mute;
    private Boolean isText;
    private String salat_text_string;
    /**
     * Both intents start null and are only stored here; callers create and supply them.
     */
    private PendingIntent muteIntent;
    private PendingIntent alertIntent;
    private String mhid_adhan_time;
    private int salat_hr;
    private int salat_min;
    /**
     * In milliseconds, and negative when the second time passed to the computing setter is later
     * than the first.
     */
    private long gapFromPreviousSalat;

    /**
     * Initializes every field, so string getters return "" and the Boolean getter returns false
     * rather than null until something is set.
     */
    public SalatInfo(){
        salat_time = "";
        salat_title = "";
        salat_tag = 0;
        mute_btn_id = 0;
        salat_start_time = "";
        is_mute = false;
        salat_text_string = "";
        mhid_adhan_time = "";
        isText = false;
        muteIntent = null;
        alertIntent = null;
        gapFromPreviousSalat = 0;
        salat_hr = 0;
        salat_min = 0;
    }

    /**
     * The tag can only be given here, since setSalat_tag ignores its argument.
     */
    public SalatInfo(String salat_time, String salat_title, int salat_tag){
        this.salat_time = salat_time;
        this.salat_title = salat_title;
        this.salat_tag = salat_tag;
        mute_btn_id = 0;
        salat_start_time = "";
        is_mute = false;
        isText = false;
        salat_text_string = "";
        mhid_adhan_time = "";
        muteIntent = null;
        alertIntent = null;
        gapFromPreviousSalat = 0;
        salat_hr = 0;
        salat_min = 0;
    }

    public long getGapFromPreviousSalat(){
        return gapFromPreviousSalat;
    }

    /**
     * Converts each hour/minute pair to milliseconds since midnight and stores first minus second;
     * for 13:30 and 12:00 that is 48,600,000 - 43,200,000 = 5,400,000 ms, or 90 minutes. The
     * products are computed as int before widening, and the largest valid time, 23:59, gives
     * 86,340,000, well within int range.
     */
    public void setGapFromPreviousSalat(int currHr, int currMin, int nextHr, int nextMin){
        // 1 hour = 60*60*1000 Milliseconds
        // 1 minute =  60*1000 Milliseconds
        long curr = (currHr * 60 * 60 *1000) + (currMin * 60 *1000);
        long next = (nextHr * 60 * 60 *1000) + (nextMin * 60 *1000);
        gapFromPreviousSalat = curr - next;
    }

    public void setGapFromPreviousSalat(long gapFromPreviousSalat) {
        this.gapFromPreviousSalat = gapFromPreviousSalat;
    }

    public String getMhid_adhan_time() {
        return mhid_adhan_time;
    }

    public void setMhid_adhan_time(String mhid_adhan_time) {
        this.mhid_adhan_time = mhid_adhan_time;
    }

    public int getSalat_hr() {
        return salat_hr;
    }

    public void setSalatHrsMinsInt(String salat_time){
        // Expects text such as "05:45 PM"; getHours returns 0 to 23, so that input yields salat_hr
        // 17 and salat_min 45.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
        try {
            // Strings flagged by MyMV.isText and empty strings are skipped, and unparsable text is
            // caught below; in every one of these cases the previous hour and minute stay
            // unchanged.
            if (!MyMV.isText(salat_time) && !salat_time.equals("")) {
                Date date = formatter.parse(salat_time);
                this.salat_hr = date.getHours();
                this.salat_min = date.getMinutes();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setSalat_hr(int salat_hr) {
        this.salat_hr = salat_hr;
    }

    public int getSalat_min() {
        return salat_min;
    }

    public void setSalat_min(int salat_min) {
        this.salat_min = salat_min;
    }

    public String getSalat_text_string() {
        return salat_text_string;
    }

    public void setSalat_text_string(String salat_text_string) {
        this.salat_text_string = salat_text_string;
    }
    public String getSalat_title() {
        return salat_title;
    }

    public void setSalat_title(String salat_title) {
        this.salat_title = salat_title;
    }

    public String getSalat_time() {
        return salat_time;
    }

    public void setSalat_time(String salat_time) {
        this.salat_time = salat_time;
    }

    public int getSalat_tag() {
        return salat_tag;
    }

    // The tag is fixed at construction; this setter leaves it unchanged
    public void setSalat_tag(int salat_tag) {
    }

    public int getMute_btn_id() {
        return mute_btn_id;
    }

    public void setMute_btn_id(int mute_btn_id) {
        this.mute_btn_id = mute_btn_id;
    }

    public String getSalat_start_time() {
        return salat_start_time;
    }

    public void setSalat_start_time(String salat_start_time) {
        this.salat_start_time = salat_start_time;
    }

    public Boolean getIsText() {
        return isText;
    }

    public void setIsText(Boolean isText) {
        this.isText = isText;
    }

    public PendingIntent getMuteIntent() {
        return muteIntent;
    }

    public void setMuteIntent(PendingIntent muteIntent) {
        this.muteIntent = muteIntent;
    }

    public PendingIntent getAlertIntent() {
        return alertIntent;
    }

    public void setAlertIntent(PendingIntent alertIntent) {
        this.alertIntent = alertIntent;
    }
}
