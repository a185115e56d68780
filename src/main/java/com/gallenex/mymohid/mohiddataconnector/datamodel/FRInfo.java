/*
 * Parses a fundraiser JSON payload into fundraiser fields, a list of typed tickets and a list of
 * coupons. The string constructor runs parseFRinfo once, reading the "fundraiser_details" object,
 * then the "ticket_details" array, then the "coupons" array, in that order. Any JSONException is
 * caught and printed, so the object is still built and holds whatever was parsed before the
 * failing key. The no-arg constructor leaves every string at "", both lists empty and
 * ticket_details null.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FRInfo {

    private String fr_title = "";
    private String event_id = "";
    private String cat = "";
    private String cat_id = "";
    private String fr_date = "";
    private String fr_time = "";
    private String fr_speaker = "";
    private String fr_address = "";
    private String fr_details = "";
    private String fr_target = "";
    private String fr_banner = "";

    /**
     * Filled only by parseFRinfo. getFRcouponsList returns the list by reference, and there is no
     * setter.
     */
    private ArrayList<FrCoupon> FRcouponsList = new ArrayList<>();

    /**
     * The raw ticket array is kept alongside the parsed frTktArrayList. setTicket_details replaces
     * it without re-parsing, so the two can disagree after either setter is used.
     */
    JSONArray ticket_details;

    ArrayList<FRTicket> frTktArrayList = new ArrayList<>();



    public FRInfo() {



    }

    public FRInfo(String jsonInfo) {

        parseFRinfo(jsonInfo);
    }


    /**
     * Every key read with getString or getJSONArray is required, and a missing one throws and
     * skips all later steps. For example, a payload without "coupons" still yields all fundraiser
     * fields and tickets, but an empty coupon list.
     */
    private void parseFRinfo(String jsonInfo) {


        try {

            JSONObject obj = new JSONObject(jsonInfo);


            JSONObject fr_details_obj = obj.getJSONObject("fundraiser_details");
            this.fr_title = fr_details_obj.getString("fr_title");
            this.event_id = fr_details_obj.getString("event_id");
            this.cat = fr_details_obj.getString("cat");
            this.cat_id = fr_details_obj.getString("cat_id");
            this.fr_date = fr_details_obj.getString("fr_date");
            this.fr_time = fr_details_obj.getString("fr_time");
            this.fr_speaker = fr_details_obj.getString("fr_speaker");
            this.fr_address = fr_details_obj.getString("fr_address");
            this.fr_details = fr_details_obj.getString("fr_details");
            this.fr_target = fr_details_obj.getString("fr_target");
            // fr_banner is the only optional fundraiser key, and when it is absent the field is
            // set to an empty string.
            if (fr_details_obj.has("fr_banner"))
                this.fr_banner = fr_details_obj.getString("fr_banner");
            else
                this.fr_banner = "";



            this.ticket_details = obj.getJSONArray("ticket_details");
			int t_len = ticket_details.length();
			if (t_len > 0) {
			 	for (int i = 0; i < ticket_details.length(); i++) {

                    JSONObject ticket_details_obj = ticket_details.getJSONObject(i);
					FRTicket ticket = new FRTicket();
					String tkt_val = ticket_details_obj.getString("price");
					// An empty string or the exact text "0.00" maps to 0. Anything else goes
					// through Float.parseFloat, so "12.50" becomes 12.5f and "0" becomes 0.0f. A
					// non-numeric price throws NumberFormatException, which the JSONException
					// catch does not handle, so it propagates out of the constructor.
					if (tkt_val.equals("") || tkt_val.equals("0.00"))
					    ticket.setTktprice((float) 0.00);
					else
					    ticket.setTktprice(Float.parseFloat(tkt_val));

					ticket.setTkttitle(ticket_details_obj.getString("title"));
					ticket.setTkttype(ticket_details_obj.getString("type"));

					// Tickets are appended in array order, so list index i matches ticket_details
					// index i for every ticket parsed.
					frTktArrayList.add(ticket);
		    	}
			}


            //code to parse coupons response
            JSONArray couponsJArray = obj.getJSONArray("coupons");


            for (int i=0; i < couponsJArray.length(); i++ ) {

                JSONObject couponObj = couponsJArray.getJSONObject(i);
                FrCoupon frCoupon = new FrCoupon();

                // The coupon value and expiry stay raw strings, and nothing here parses or checks
                // them.
                frCoupon.coupon_code = couponObj.getString("coupon_code");
                frCoupon.coupon_desc = couponObj.getString("coupon_description");
                frCoupon.coupon_value = couponObj.getString("coupon_value");
                frCoupon.expiry_date = couponObj.getString("expiry_date");

                FRcouponsList.add(frCoupon);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    public String getFr_banner() {
        return fr_banner;
    }

    public void setFr_banner(String fr_banner) {
        this.fr_banner = fr_banner;
    }

    public String getFr_title() {

        return this.fr_title;

    }

    public void setFr_title(String pFr_title) {

        this.fr_title = pFr_title;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getFr_date() {
        return fr_date;
    }

    public void setFr_date(String fr_date) {
        this.fr_date = fr_date;
    }

    public String getFr_time() {
        return fr_time;
    }

    public void setFr_time(String fr_time) {
        this.fr_time = fr_time;
    }

    public String getFr_speaker() {
        return fr_speaker;
    }

    public void setFr_speaker(String fr_speaker) {
        this.fr_speaker = fr_speaker;
    }

    public String getFr_address() {
        return fr_address;
    }

    public void setFr_address(String fr_address) {
        this.fr_address = fr_address;
    }

    public String getFr_details() {
        return fr_details;
    }

    public void setFr_details(String fr_details) {
        this.fr_details = fr_details;
    }

    public String getFr_target() {
        return fr_target;
    }

    public void setFr_target(String fr_target) {
        this.fr_target = fr_target;
    }

    public JSONArray getTicket_details() {
        return ticket_details;
    }

    public void setTicket_details(JSONArray ticket_details) {
        this.ticket_details = ticket_details;
    }

    public ArrayList<FRTicket> getFrTktArrayList() {
        return frTktArrayList;
    }

    public void setFrTktArrayList(ArrayList<FRTicket> frTktArrayList) {
        this.frTktArrayList = frTktArrayList;
    }

    public ArrayList<FrCoupon> getFRcouponsList () {
        return  FRcouponsList;
    }


    /**
     * Ticket row built by parseFRinfo. tktprice is a boxed Float, so a ticket created directly and
     * never given a price returns null from getTktprice.
     */
    public static class FRTicket{

        String tkttitle;
        Float tktprice;
        String tkttype;

        public String getTkttitle() {
            return tkttitle;
        }

        public void setTkttitle(String tkttitle) {
            this.tkttitle = tkttitle;
        }

        public Float getTktprice() {
            return tktprice;
        }

        public void setTktprice(Float tktprice) {
            this.tktprice = tktprice;
        }

        public String getTkttype() {
            return tkttype;
        }

        public void setTkttype(String tkttype) {
            this.tkttype = tkttype;
        }

    }

    /**
     * Public-field coupon record. All four values are copied verbatim from the JSON, and the
     * description is read from the "coupon_description" key.
     */
    public static class FrCoupon {

        public String coupon_code;
        public String coupon_desc;
        public String coupon_value;
        public String expiry_date;
    }
}
