/*
 * Holds configuration read from one JSON object: three fixed amount strings, a category id and
 * description, a default MPM tab value, and five Boolean flags split between KIOSK and MPM. The
 * field initializers supply the defaults used by the no-argument constructor and kept for any key
 * that parsing does not reach. Only the two direct-transaction flags are optional keys; every
 * other key is required.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class TNGInfo {
    /**
     * Default values; they remain whenever no JSON is given or parsing stops before their key.
     */
    String fixedAmnt1 = "10";
    String fixedAmnt2 = "20";
    String fixedAmnt3 = "50";
    String categoryIdTng = "1";
    String categoryDescTng = "";
    String defMpmTab = "0";
    /**
     * Boxed Booleans defaulting to anonymous KIOSK off and every other flag on, the same values
     * the getters report if parsing fails early.
     */
    Boolean allowAnonymousKIOSK = false;
    Boolean allowDonorSearchMPM = true;
    Boolean allowDonorSearchKIOSK = true;
    Boolean allowTngDirectTransKIOSK = true;
    Boolean allowTngDirectTransMPM = true;

    public TNGInfo(){}

    public TNGInfo(JSONObject tngInfoObj){
        parseJsonObject(tngInfoObj);
    }

    /**
     * Keys are read in the order listed; the first missing or wrongly typed key throws and is
     * caught, so every field after it keeps its default. For example, a missing "default_mpm_tab"
     * leaves defMpmTab at "0" and all five flags at their initial values.
     */
    private void parseJsonObject(JSONObject tngInfoObj) {
        try {
            fixedAmnt1 = tngInfoObj.getString("fixed_amount_1");
            fixedAmnt2 = tngInfoObj.getString("fixed_amount_2");
            fixedAmnt3 = tngInfoObj.getString("fixed_amount_3");
            categoryIdTng = tngInfoObj.getString("category_id");
            categoryDescTng = tngInfoObj.getString("category_description");
            defMpmTab = tngInfoObj.getString("default_mpm_tab");
            allowAnonymousKIOSK = tngInfoObj.getBoolean("allow_anonymous_transactions_in_kiosk");
            allowDonorSearchMPM = tngInfoObj.getBoolean("allow_donor_search_in_mpm");
            allowDonorSearchKIOSK = tngInfoObj.getBoolean("allow_donor_search_in_kiosk");
            // When the key is absent the negated has() is true and short-circuits, so the flag
            // becomes true and getBoolean runs only when the key exists.
            allowTngDirectTransKIOSK = !tngInfoObj.has("allow_tng_direct_kiosk") || tngInfoObj.getBoolean("allow_tng_direct_kiosk");
            allowTngDirectTransMPM = !tngInfoObj.has("allow_tng_direct_mpm") || tngInfoObj.getBoolean("allow_tng_direct_mpm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean getAllowTngDirectTransMPM() {
        return allowTngDirectTransMPM;
    }

    public void setAllowTngDirectTransMPM(Boolean allowTngDirectTransMPM) {
        this.allowTngDirectTransMPM = allowTngDirectTransMPM;
    }

    public Boolean getAllowTngDirectTransKIOSK() {
        return allowTngDirectTransKIOSK;
    }

    public void setAllowTngDirectTransKIOSK(Boolean allowTngDirectTransKIOSK) {
        this.allowTngDirectTransKIOSK = allowTngDirectTransKIOSK;
    }

    /**
     * This and the two donor-search flags have getters but no setters, so outside this package
     * they change only through parsing.
     */
    public Boolean getAllowAnonymousKIOSK() {
        return allowAnonymousKIOSK;
    }

    public Boolean getAllowDonorSearchMPM() {
        return allowDonorSearchMPM;
    }

    public Boolean getAllowDonorSearchKIOSK() {
        return allowDonorSearchKIOSK;
    }

    public String getFixedAmnt1() {
        return fixedAmnt1;
    }

    public void setFixedAmnt1(String fixedAmnt1) {
        this.fixedAmnt1 = fixedAmnt1;
    }

    public String getFixedAmnt2() {
        return fixedAmnt2;
    }

    public void setFixedAmnt2(String fixedAmnt2) {
        this.fixedAmnt2 = fixedAmnt2;
    }

    public String getFixedAmnt3() {
        return fixedAmnt3;
    }

    public void setFixedAmnt3(String fixedAmnt3) {
        this.fixedAmnt3 = fixedAmnt3;
    }

    public String getCategoryIdTng() {
        return categoryIdTng;
    }

    public void setCategoryIdTng(String categoryIdTng) {
        this.categoryIdTng = categoryIdTng;
    }

    public String getCategoryDescTng() {
        return categoryDescTng;
    }

    public void setCategoryDescTng(String categoryDescTng) {
        this.categoryDescTng = categoryDescTng;
    }

    public String getDefMpmTab() {
        return defMpmTab;
    }

    public void setDefMpmTab(String defMpmTab) {
        this.defMpmTab = defMpmTab;
    }
}
