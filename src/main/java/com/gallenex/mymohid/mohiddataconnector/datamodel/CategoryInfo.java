/*
 * Serializable record for one category. Its seven string attributes are fixed at construction and
 * read through getters, and a Uri logo is the only value that can be set afterwards.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import android.net.Uri;

import java.io.Serializable;

public class CategoryInfo implements Serializable {

    private String label;
    private String catId;
    private String minAmnt;
    private String catType;
    private String icon;
    private String color;
    private String giftAid;



    /**
     * Null until setLogoURI is called, because neither constructor assigns it.
     */
    private Uri logoURI = null;
    public Uri getLogoURI() {
        return logoURI;
    }
    public void setLogoURI(Uri logoURI) {
        this.logoURI = logoURI;
    }

    /**
     * Gives every string attribute "", so the getters on a default instance return empty text
     * rather than null.
     */
    public CategoryInfo() {
        this.label = "";
        this.catId = "";
        this.minAmnt = "";
        this.catType = "";
        this.icon = "";
        this.color = "";
        this.giftAid = "";

    }

    /**
     * Stores each argument as given, with no trimming, null check or numeric parsing, so minAmnt
     * and giftAid stay strings.
     */
    public CategoryInfo(String label, String catId, String minAmnt, String catType, String
            icon, String color, String giftAid) {
        this.label = label;
        this.catId = catId;
        this.minAmnt = minAmnt;
        this.catType = catType;
        this.icon = icon;
        this.color = color;
        this.giftAid = giftAid;
    }

    public String getGiftAid() {
        return giftAid;
    }

    public String getLabel() {
        return label;
    }

    public String getCatId() {
        return catId;
    }

    public String getMinAmnt() {
        return minAmnt;
    }

    public String getCatType() {
        return catType;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }


}
