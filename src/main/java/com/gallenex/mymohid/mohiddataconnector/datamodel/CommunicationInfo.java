/*
 * Mutable holder for connection settings: address and URL strings, a prefix and postfix, and
 * country, state, region and masjid names. Each field is read and replaced through its own getter
 * and setter with no validation. A setter accepts null or any text, and the getter returns it
 * unchanged.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

public class CommunicationInfo {

    /**
     * postfix is the only field that starts non-empty, so on a fresh instance every other getter
     * returns "" until its setter runs.
     */
    private String postfix = "service.example";
    private String prefix = "";
    private String postAddress = "";
    private String getAddress = "";
    /**
     * The accessors keep this field's upper-case spelling, as getFRAddress and setFRAddress.
     */
    private String FRAddress = "";
    private String flashUrl = "";
    private String donationUrl = "";
    private String country = "";
    private String state = "";
    private String region = "";
    private String masjid = "";



    /**
     * donationUrl and flashUrl are stored as opaque text, and nothing in this class joins them
     * with prefix or postfix.
     */
    public String getDonationUrl() {
        return donationUrl;
    }

    public void setDonationUrl(String donationUrl) {
        this.donationUrl = donationUrl;
    }



    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getPostAddress() {
        return postAddress;
    }

    public void setPostAddress(String postAddress) {
        this.postAddress = postAddress;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getGetAddress() {
        return getAddress;
    }

    public void setGetAddress(String getAddress) {
        this.getAddress = getAddress;
    }

    public String getFRAddress() {
        return FRAddress;
    }

    public void setFRAddress(String FRAddress) {
        this.FRAddress = FRAddress;
    }

    public String getFlashUrl() {
        return flashUrl;
    }
    public void setFlashUrl(String flashUrl) {
        this.flashUrl = flashUrl;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMasjid() {
        return masjid;
    }

    public void setMasjid(String masjid) {
        this.masjid = masjid;
    }
}
