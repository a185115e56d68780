/*
 * Holds one program's listing data (title, schedule, fees, seats, banner) plus its discounted-fee
 * coupons, filled field by field, through the full constructor, or by parsing a JSON string. The
 * string constructor hands the text to parsePRinfo, which reads fixed keys into the fields and
 * appends one PrCoupon per entry of the "coupons" array to PRcouponsList. Both the class and the
 * nested coupon class implement Serializable, so an instance can be serialized together with its
 * coupon list.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PRInfo implements Serializable {
    public String prog_title = "";
    /**
     * Defaults to "0" rather than "", so an instance whose parsing failed before "pr_id" still
     * carries that id.
     */
    public String prog_id = "0";
    public String start_time = "";
    public String end_time = "";
    public String start_date = "";
    public String end_date = "";
    public String reg_end = "";
    public String is_rec = "";
    public String pr_fee = "";
    public String rec_months = "";
    public String rec_amount = "";
    public String pr_instr = "";
    public String pr_venue = "";
    public String pr_adl_info = "";
    public String pr_days = "";
    public String pro_rated = "";
    /**
     * Both seat counts are ints even though the JSON sends them as strings; parsePRinfo converts
     * them with Integer.parseInt.
     */
    public int total_seats = 0;
    public int occupied_seats = 0;
    /**
     * The full constructor does not set this, so it stays "" unless parsing or direct assignment
     * fills it.
     */
    public String pr_banner = "";

    // Discounted fee coupons
    public static class PrCoupon implements Serializable {
        public String code = "";
        public String description = "";
        public String discounted_fee = "";
        public String num_months = "";
        public String partial_amount = "";
        public PrCoupon() {}
        public PrCoupon(String code, String description, String discounted_fee, String num_months, String partial_amount) {
            this.code = code;
            this.description = description;
            this.discounted_fee = discounted_fee;
            this.num_months = num_months;
            this.partial_amount = partial_amount;
        }
    }
    /**
     * Created at field initialization so parsing can append to it; the full constructor instead
     * stores the caller's list itself, so later changes through either reference are shared.
     */
    public ArrayList<PrCoupon> PRcouponsList  = new ArrayList<>();

    public PRInfo(){}
    public PRInfo(String prog_title, String prog_id, String start_time, String end_time, String start_date, String end_date,
                  String reg_end, String is_rec, String pr_fee, String rec_months, String rec_amount, String pr_instr,
                  String pr_venue, String pr_adl_info, String pr_days, String pro_rated, int total_seats, int occupied_seats,
                  ArrayList<PrCoupon> PRCouponsList){
        this.prog_title = prog_title;
        this.prog_id = prog_id;
        this.start_time = start_time;
        this.end_time = end_time;
        this.start_date = start_date;
        this.end_date = end_date;
        this.reg_end = reg_end;
        this.is_rec = is_rec;
        this.pr_fee = pr_fee;
        this.rec_months = rec_months;
        this.rec_amount = rec_amount;
        this.pr_instr = pr_instr;
        this.pr_venue = pr_venue;
        this.pr_adl_info = pr_adl_info;
        this.pr_days = pr_days;
        this.pro_rated = pro_rated;
        this.total_seats = total_seats;
        this.occupied_seats = occupied_seats;
        this.PRcouponsList = PRCouponsList;
    }

    public PRInfo(String prInfoString){
        parsePRinfo(prInfoString);
    }

    /**
     * Every key is read with getString and is required, except that pr_instr has a fallback key
     * and pr_banner is optional; the first missing key throws JSONException, leaving earlier
     * fields set and the rest at their defaults, while a non-numeric seat value throws
     * NumberFormatException, which is not caught here and leaves the constructor.
     */
    private void parsePRinfo(String prInfoString){
        try {
            JSONObject prInfoJsonObject = new JSONObject(prInfoString);
            prog_title = prInfoJsonObject.getString("pr_title");
            prog_id = prInfoJsonObject.getString("pr_id");
            reg_end = prInfoJsonObject.getString("reg_end");
            pr_fee = prInfoJsonObject.getString("pr_fee");
            is_rec = prInfoJsonObject.getString("is_rec");
            rec_months = prInfoJsonObject.getString("rec_months");
            rec_amount = prInfoJsonObject.getString("rec_amnt");
            // Accepts the value under either "pr_instr" or "pr_inst"; if neither key exists,
            // getString on "pr_inst" throws.
            pr_instr = (prInfoJsonObject.has("pr_instr")) ? prInfoJsonObject.getString("pr_instr") : prInfoJsonObject.getString("pr_inst");
            pr_venue = prInfoJsonObject.getString("pr_venue");
            pr_adl_info = prInfoJsonObject.getString("pr_adl_info");
            start_date = prInfoJsonObject.getString("pr_str_date");
            end_date = prInfoJsonObject.getString("pr_end_date");
            // Every "-" becomes ":", so a time sent as "09-30" is stored as "09:30".
            start_time = prInfoJsonObject.getString("pr_str_time").replace("-", ":");
            end_time = prInfoJsonObject.getString("pr_end_time").replace("-",":");
            pr_days = prInfoJsonObject.getString("pr_days");
            pro_rated = prInfoJsonObject.getString("pro_rated");
            total_seats = Integer.parseInt(prInfoJsonObject.getString("total_seats"));
            pr_banner = prInfoJsonObject.has("pr_banner") ? prInfoJsonObject.getString("pr_banner") : "";

            // A value that reads as the string "null" leaves occupied_seats at 0; any other value
            // must parse as an int.
            if (!prInfoJsonObject.getString("occupied_seats").equals("null"))
                occupied_seats = Integer.parseInt(prInfoJsonObject.getString("occupied_seats"));

            // Get Discounted Fee Coupons
            JSONArray jsonArray = prInfoJsonObject.getJSONArray("coupons");
            int arrayLen = jsonArray.length();
            // A coupon entry missing any of its five keys throws and ends the loop, so coupons
            // before it stay in the list and those after it are dropped.
            for(int i = 0; i < arrayLen; i++){
                PrCoupon prCoupon = new PrCoupon();
                prCoupon.code = jsonArray.getJSONObject(i).getString("coupon_code");
                prCoupon.description = jsonArray.getJSONObject(i).getString("coupon_description");
                prCoupon.discounted_fee = jsonArray.getJSONObject(i).getString("coupon_fee");
                prCoupon.num_months = jsonArray.getJSONObject(i).getString("number_of_months");
                prCoupon.partial_amount = jsonArray.getJSONObject(i).getString("partial_amount");
                PRcouponsList.add(prCoupon);
            }

        } catch (JSONException e) {
            // The object is still constructed after a failure; the printed stack trace is the only
            // sign of it.
            e.printStackTrace();
        }
    }
}
