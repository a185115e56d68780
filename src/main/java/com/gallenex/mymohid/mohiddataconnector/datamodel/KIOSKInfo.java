/*
 * Holds a kiosk's display and payment configuration, either parsed from a JSON object by the
 * one-argument constructor or left at field defaults by the no-arg one. parseJsonObject first
 * reads a fixed run of required keys, then optional keys that either keep their defaults or fall
 * back to explicit values when absent. A JSONException stops parsing at the failing key and is
 * only printed, so later fields keep their initial values. The colour getters substitute a
 * fallback when the stored colour is empty.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class KIOSKInfo {

    private String kiosk_key = "";
    private String kiosk_label = "";
    private String logo_link  = "";
    private String scrolling_text = "";
    private String memo = "";
    private String main_color = "";
    private String secondary_color = "";
    private String free_form_text_1 = "";
    private String free_form_text_2 = "";
    /**
     * Widget, flag and speed settings stay strings such as "6", "Y" or "3", and nothing converts
     * or validates them.
     */
    private String button1_widget = "6";
    private String button2_widget = "6";
    private String allow_subscribe = "Y";
    private String email_mandatory = "N";
    private String slider_speed = "3";
    private String interface_type = "2";
    private String default_tab = "1";
    /**
     * Latest kiosk version, which stays 1 until it is parsed from the required "latest_version"
     * string.
     */
    private int kioskLatestVersionAvailable = 1;
    /**
     * Starts at 1, but parsing resets it to 0 when "latest_version_pro" is absent. An unparsed
     * instance and one parsed without that key therefore report different values.
     */
    private int proLatestVersionAvailable = 1;
    /**
     * Read from the JSON key "enable_qr", not "qr_enabled".
     */
    private Boolean qr_enabled= false;
    private Boolean search_enabled = false;
    /**
     * Keeps its initial value unless the JSON has both "terminal" and "shared". The two fields are
     * replaced together, never one alone.
     */
    private String ss = "SHARED_SECRET_PLACEHOLDER";
    private String terminalId = "TERMINAL_ID_PLACEHOLDER";
    /**
     * Preset amounts. Parsing uses the same numbers as fallbacks when the tng keys are absent, so
     * 5, 15 and 30 hold either way.
     */
    private int tng_amount_1 = 5;
    private int tng_amount_2 = 15;
    private int tng_amount_3 = 30;
    private String tng_cat_id = "1";
    private String tng_cat_str = "General";
    private Boolean life_time_default = false;
    private String location_id = "";


    public KIOSKInfo(JSONObject jsonObject) {

        this.parseJsonObject (jsonObject);
    }

    public KIOSKInfo() {
    }

    /**
     * The keys from "kiosk_key" through "latest_version" are required. A missing one throws
     * JSONException, and the catch leaves every later field at its initial value. For example,
     * without "latest_version" the pro version stays 1 rather than becoming 0, and the tng amounts
     * and category keep their defaults.
     */
    private void parseJsonObject(JSONObject obj) {

        try {
            this.kiosk_key = obj.getString("kiosk_key");
            this.kiosk_label = obj.getString("kiosk_label");
            this.logo_link = obj.getString("logo_link");
            this.scrolling_text = obj.getString("scrolling_text");
            this.memo = obj.getString("memo");
            this.main_color = obj.getString("main_color");
            this.secondary_color = obj.getString("secondary_color");
            this.free_form_text_1 = obj.getString("free_form_text_1");
            this.free_form_text_2 = obj.getString("free_form_text_2");
            this.button1_widget = obj.getString("button1_widget");
            this.button2_widget = obj.getString("button2_widget");
            this.allow_subscribe = obj.getString("allow_subscribe");
            this.email_mandatory = obj.getString("email_mandatory");
            this.slider_speed = obj.getString("slider_speed");
            this.interface_type = obj.getString("interface_type");
            this.qr_enabled = obj.getBoolean("enable_qr");
            // The version arrives as a string and must be integer text: "3" gives 3, while "3.1"
            // throws NumberFormatException. The JSONException handler does not catch that, so it
            // propagates out of the constructor.
            this.kioskLatestVersionAvailable = Integer.parseInt(obj.getString("latest_version"));
            if (obj.has("terminal") && obj.has("shared")) {
                this.terminalId = obj.getString("terminal");
                this.ss = obj.getString("shared");
            }
            if (obj.has("search_enabled")) {
                this.search_enabled = obj.getBoolean("search_enabled");
            }

            if (obj.has("latest_version_pro"))
                this.proLatestVersionAvailable = Integer.parseInt(obj.getString("latest_version_pro"));
            else
                this.proLatestVersionAvailable = 0;

            //location_id
            if (obj.has("location_id")) {
                this.location_id = obj.getString("location_id");

            }
            //default_tab
            if (obj.has("default_tab")) {
                this.default_tab = obj.getString("default_tab");

            }

            //life_time_default
            if (obj.has("life_time_default")) {
                // Unlike default_tab and location_id, which keep their current value when the key
                // is absent, this flag is reset to false.
                this.life_time_default = obj.getBoolean("life_time_default");

            } else
                this.life_time_default = false;

            // Each tng amount falls back to a numeric string before parsing, so only a present but
            // non-integer value such as "7.5" can throw here.
            String tng_amount_1_str = obj.has("tng_1_amount") ? obj.getString("tng_1_amount") : "5";

            this.tng_amount_1 = Integer.parseInt(tng_amount_1_str);

            String tng_amount_2_str = obj.has("tng_2_amount") ? obj.getString("tng_2_amount") : "15";
            this.tng_amount_2 = Integer.parseInt(tng_amount_2_str);

            String tng_amount_3_str = obj.has("tng_3_amount") ? obj.getString("tng_3_amount") : "30";

            this.tng_amount_3 = Integer.parseInt(tng_amount_3_str);

            //tng_cat_id
            this.tng_cat_id = obj.has("tng_category_id") ? obj.getString("tng_category_id") : "1";

            //tng_cat_str
            this.tng_cat_str = obj.has("tng_category_description") ? obj.getString("tng_category_description") : "General";

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getDefault_tab() {
        return default_tab;
    }

    public void setDefault_tab(String default_tab) {
        this.default_tab = default_tab;
    }

    public int getProLatestVersionAvailable() {
        return proLatestVersionAvailable;
    }

    public void setProLatestVersionAvailable(int proLatestVersionAvailable) {
        this.proLatestVersionAvailable = proLatestVersionAvailable;
    }

    public Boolean getLife_time_default() {
        return life_time_default;
    }

    public void setLife_time_default(Boolean life_time_default) {
        this.life_time_default = life_time_default;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getTng_cat_id() {
        return tng_cat_id;
    }

    public void setTng_cat_id(String tng_cat_id) {
        this.tng_cat_id = tng_cat_id;
    }

    public String getTng_cat_str() {
        return tng_cat_str;
    }

    public void setTng_cat_str(String tng_cat_str) {
        this.tng_cat_str = tng_cat_str;
    }

    public Boolean getSearch_enabled() {
        return search_enabled;
    }

    public Boolean getQr_enabled() {
        return qr_enabled;
    }

    public void setQr_enabled(Boolean qr_enabled) {
        this.qr_enabled = qr_enabled;
    }

    public int getTng_amount_1() {
        return tng_amount_1;
    }

    public int getTng_amount_2() {
        return tng_amount_2;
    }

    public int getTng_amount_3() {
        return tng_amount_3;
    }

    public void setTng_amount_1(int tng_amount_1) {
        this.tng_amount_1 = tng_amount_1;
    }

    public void setTng_amount_2(int tng_amount_2) {
        this.tng_amount_2 = tng_amount_2;
    }

    public void setTng_amount_3(int tng_amount_3) {
        this.tng_amount_3 = tng_amount_3;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public int getKioskLatestVersionAvailable() {
        return kioskLatestVersionAvailable;
    }

    public String getKiosk_key() {
        return kiosk_key;
    }

    public String getKiosk_label() {
        return kiosk_label;
    }

    public String getLogo_link() {
        return logo_link;
    }

    public String getScrolling_text() {
        return scrolling_text;
    }

    public String getMemo() {
        return memo;
    }

    public String getMain_color() {
        // An empty stored colour, as on a no-arg instance or when the JSON sends "", yields the
        // fixed fallback. Any non-empty text, valid colour or not, is returned unchanged.
        if (!main_color.equals("")) {
            return main_color;
        }
        else return "#FC4349"; //default colour
    }

    public String getSecondary_color() {
        // Same fallback rule and value as getMain_color.
        if (!secondary_color.equals("")) {
            return secondary_color;
        }
        else return "#FC4349"; //default colour
    }

    public String getFree_form_text_1() {
        return free_form_text_1;
    }

    public String getFree_form_text_2() {
        return free_form_text_2;
    }

    public String getButton1_widget() {
        return button1_widget;
    }

    public String getButton2_widget() {
        return button2_widget;
    }

    public String getAllow_subscribe() {
        return allow_subscribe;
    }

    public String getEmail_mandatory() {
        return email_mandatory;
    }

    public String getSlider_speed() {
        return slider_speed;
    }

    public String getInterface_type() {
        return interface_type;
    }

}
