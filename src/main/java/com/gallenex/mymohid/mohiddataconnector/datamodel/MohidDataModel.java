/*
 * Holds app-wide state in a single shared instance: raw JSON strings kept by callers, profile and
 * payment settings (name, address, contact, colours, fees, currency), and lists and objects parsed
 * from JSON on demand. Most list getters parse their JSON only when the list is empty, and
 * matching clear methods empty it so the next call parses again. Prayer-time parsing also finds a
 * sunset time by geocoding the stored zip code, and works out gaps between consecutive prayer
 * times. The terminal data is rebuilt from a JSON object each time it is set.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.widget.Toast;

import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MohidDataModel {
    /**
     * Created on the first getInstance call and kept for the life of the process; every caller
     * shares its lists and settings.
     */
    public static MohidDataModel instance;
    /**
     * Replaced on every getInstance call, so calculateSunset uses the context passed by the most
     * recent caller for its geocoder and its error toast.
     */
    private static Context context;

    /**
     * Index into prInfoList used by getSelectedPRInfo; nothing here checks it against the list
     * size.
     */
    private int currentSelectedIdx=0;

    private ArrayList<PRInfo> prInfoList = new ArrayList<>();
    private FRInfo frInfo = null;
    private ArrayList<SalatInfo> salatInfoList = new ArrayList<>();
    private ArrayList<CategoryInfo> categoryList = new ArrayList<>();
    private ArrayList<AnnouncementInfo> announcementList = new ArrayList<>();
    private ArrayList<String> mtapDeviceSNList = new ArrayList<>();
    private KIOSKInfo kioskDetails = null;
    private WNInfo wnInfo = new WNInfo();
    private TNGInfo TngDetails = new TNGInfo();
    /**
     * Raw JSON text kept for callers; an empty string means nothing has been set, which
     * getPrInfoList and getFRInfo check before parsing.
     */
    private String prJsonStr = "";
    private String FrJsonStr = "";
    private String masjidDetailsJsonStr = "";
    private String masjidAddressJsonStr = "";
    private String socialMediaLinksJsonStr = "";
    private String salatJsonStr = "";
    private String adhanTimesJsonStr = "";
    private String announcementsJsonStr = "";
    private String donationCategoryJsonStr = "";
    private String prayerDetailsJsonStr = "";
    private String videosJsonStr = "";
    private String yearlyTimingsJsonStr = "";
    private CommunicationInfo commInfo = new CommunicationInfo();
    private SunriseSunsetCalculator calculator;
    private Location location;
    //utility flags
    public boolean isFirstFriday;
    public boolean isSecondFriday;
    public boolean isThirdFriday;
    // Masjid info
    private String name = "";
    private Double extraFeePercentage = 0.0;
    private Double extraFeePercentageMPM = 0.0;
    private Double transactionFee = 0.0;
    private Boolean isApp = false;
    private String recurringAllowed = "Y";
    private String proLayoutAllowed = "N";
    private String logo = "";
    private String zip = "";
    private String address_1 = "";
    private String address_2 = "";
    private String address_city = "";
    private String address_state = "";
    private String address_country = "";
    private String m_phone = "";
    private String m_email = "";
    private String m_website = "";
    private String use_m_adhan = "";
    private String mpm_subscribed = "";
    private String getAddressUkToken = "";
    private Boolean isRTL = false;
    private String weekly_allowed = "N";
    private String daily_allowed = "N";
    private String main_app_color = "";
    private String accent_app_color = "";
    /**
     * Holds a symbol rather than a code; setCurrency maps codes to symbols and the pound sign
     * stays until it is first called.
     */
    private String currency = "\u00A3"; // default is pound.
    private boolean mimbr_enabled = false;

    private String qr_link = "";

    public boolean isMimbr_enabled() {
        return mimbr_enabled;
    }

    public String getProLayoutAllowed() {
        return proLayoutAllowed;
    }

    public void setProLayoutAllowed(String proLayoutAllowed) {
        this.proLayoutAllowed = proLayoutAllowed;
    }

    public void setMimbr_enabled(boolean mimbr_enabled) {
        this.mimbr_enabled = mimbr_enabled;
    }

    public String getQr_link() {
        return qr_link;
    }

    public void setQr_link(String qr_link) {
        this.qr_link = qr_link;
    }

    public String getMain_app_color() {
        return main_app_color;
    }

    public void setMain_app_color(String main_app_color) {
        this.main_app_color = main_app_color;
    }

    public String getAccent_app_color() {
        return accent_app_color;
    }

    public void setAccent_app_color(String accent_app_color) {
        this.accent_app_color = accent_app_color;
    }

    public String getWeekly_allowed() {
        return weekly_allowed;
    }

    public void setWeekly_allowed(String weekly_allowed) {
        this.weekly_allowed = weekly_allowed;
    }

    public String getDaily_allowed() {
        return daily_allowed;
    }

    public void setDaily_allowed(String daily_allowed) {
        this.daily_allowed = daily_allowed;
    }

    public Boolean getRTL() {
        return isRTL;
    }

    public void setRTL(Boolean RTL) {
        isRTL = RTL;
    }

    public Boolean getIsApp() {
        return isApp;
    }

    public void setIsApp(Boolean app) {
        isApp = app;
    }

    public void setCommInfo(CommunicationInfo commInfo) {
        this.commInfo = commInfo;
    }

    /**
     * Never returns null: if setCommInfo stored null, a fresh default object is made here and
     * kept.
     */
    public CommunicationInfo getCommInfo() {

        if (commInfo == null) {
            commInfo = new CommunicationInfo();
        }
        return commInfo;
    }

    public String getGetAddressUkToken() {
        return getAddressUkToken;
    }

    public void setGetAddressUkToken(String getAddressUkToken) {
        this.getAddressUkToken = getAddressUkToken;
    }

    public String getPrJsonStr() {
        return prJsonStr;
    }

    public void setPrJsonStr(String JsonStr) {
        prJsonStr = JsonStr;
    }

    public String getFrJsonStr() {
        return FrJsonStr;
    }

    public void setFrJsonStr(String FrJsonStr) {
        this.FrJsonStr = FrJsonStr;
    }

    public String getMasjidDetailsJsonStr() {
        return masjidDetailsJsonStr;
    }

    public void setMasjidDetailsJsonStr(String JsonStr) {
        masjidDetailsJsonStr = JsonStr;
    }

    public String getMasjidAddressJsonStr() {
        return masjidAddressJsonStr;
    }

    public void setMasjidAddressJsonStr(String JsonStr) {
        masjidAddressJsonStr = JsonStr;
    }

    public String getSalatJsonStr() {
        return salatJsonStr;
    }

    public void setSalatJsonStr(String JsonStr) {
        salatJsonStr = JsonStr;
    }

    public String getSocialMediaLinksJsonStr() {
        return socialMediaLinksJsonStr;
    }

    public void setSocialMediaLinksJsonStr(String JsonStr) {
        socialMediaLinksJsonStr = JsonStr;
    }

    public String getAdhanTimesJsonStr() {
        return adhanTimesJsonStr;
    }

    public void setAdhanTimesJsonStr(String JsonStr) {
        adhanTimesJsonStr = JsonStr;
    }

    public String getAnnouncementsJsonStr() {
        return announcementsJsonStr;
    }

    public void setAnnouncementsJsonStr(String JsonStr) {
        announcementsJsonStr = JsonStr;
    }

    public String getDonationCategoryJsonStr() {
        return donationCategoryJsonStr;
    }

    public void setDonationCategoryJsonStr(String JsonStr) {
        donationCategoryJsonStr = JsonStr;
    }

    public String getYearlyTimingsJsonStr() {
        return yearlyTimingsJsonStr;
    }

    public void setYearlyTimingsJsonStr(String JsonStr) {
        yearlyTimingsJsonStr = JsonStr;
    }

    public String getPrayerDetailsJsonStr() {
        return prayerDetailsJsonStr;
    }

    public void setPrayerDetailsJsonStr(String JsonStr) {
        prayerDetailsJsonStr = JsonStr;
    }

    public String getVideosJsonStr() {
        return videosJsonStr;
    }

    public void setVideosJsonStr(String JsonStr) {
        videosJsonStr = JsonStr;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getAddress_city() {
        return address_city;
    }

    public void setAddress_city(String address_city) {
        this.address_city = address_city;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public void setAddress_2(String address_2) {
        this.address_2 = address_2;
    }

    public String getAddress_state() {
        return address_state;
    }

    public void setAddress_state(String address_state) {
        this.address_state = address_state;
    }

    public String getAddress_country() {
        return address_country;
    }

    public void setAddress_country(String address_country) {
        this.address_country = address_country;
    }

    public String getM_phone() {
        return m_phone;
    }

    public void setM_phone(String m_phone) {
        this.m_phone = m_phone;
    }

    public String getM_email() {
        return m_email;
    }

    public void setM_email(String m_email) {
        this.m_email = m_email;
    }

    public String getM_website() {
        return m_website;
    }

    public void setM_website(String m_website) {
        this.m_website = m_website;
    }

    public String getUse_m_adhan() {
        return use_m_adhan;
    }

    public void setUse_m_adhan(String use_m_adhan) {
        this.use_m_adhan = use_m_adhan;
    }

    public String getMpm_subscribed() {
        return mpm_subscribed;
    }

    public void setMpm_subscribed(String mpm_subscribed) {
        this.mpm_subscribed = mpm_subscribed;
    }

    public Double getExtraFeePercentage() {
        return extraFeePercentage;
    }

    public void setExtraFeePercentage(Double extraFeePercentage) {
        this.extraFeePercentage = extraFeePercentage;
    }

    public Double getExtraFeePercentageMPM() {
        return extraFeePercentageMPM;
    }

    public void setExtraFeePercentageMPM(Double extraFeePercentage) {
        this.extraFeePercentageMPM = extraFeePercentage;
    }

    public String getRecurringAllowed() {
        return recurringAllowed;
    }

    public void setRecurringAllowed(String recurringAllowed) {
        this.recurringAllowed = recurringAllowed;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Lazy creation with no locking, so the first caller makes the instance and later calls only
     * swap the stored context.
     */
    public static MohidDataModel getInstance(Context cntx) {
        context = cntx;
        if (instance == null) {
            instance = new MohidDataModel();
        }
        return instance;
    }

    public int getCurrentSelectedIdx() {
        return currentSelectedIdx;
    }

    public ArrayList<SalatInfo> getSalatInfoList() {
        return salatInfoList;
    }

    /**
     * Stored as given; a value outside the program list makes getSelectedPRInfo throw
     * IndexOutOfBoundsException.
     */
    public void setCurrentSelectedIdx(int idx) {
            this.currentSelectedIdx = idx;
    }

    public void clearPrInfoList(){
        prInfoList.clear();
    }
    /**
     * Parses only when there is JSON and the list is empty, so a new prJsonStr is ignored until
     * clearPrInfoList runs; an empty program_details array leaves the list empty and it is parsed
     * again on every call.
     */
    public ArrayList<PRInfo> getPrInfoList() {
        if (!prJsonStr.equals("")) {
            if (prInfoList.size() ==0) {
                initPrList(prJsonStr);
            }
        }
        return prInfoList;
    }

    // builds the program list from the "program_details" array of prJsonStr
    private void initPrList(String prJsonStr) {
        try {
            JSONObject jobj = new JSONObject(prJsonStr);
            JSONArray prArray = jobj.getJSONArray("program_details");

            // All elements are read into strings before the list is touched, so a JSON error while
            // reading the array leaves the current list as it was.
            String[] PrStringsArr = new String[prArray.length()];

            for (int i = 0; i < prArray.length(); i++) {
                PrStringsArr[i] = prArray.get(i).toString();
            }
            if(prInfoList==null){
                prInfoList = new ArrayList<>();
            }
            else {
                prInfoList.clear();
            }
            for (String s : PrStringsArr) {
                prInfoList.add(new PRInfo(s));
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads the list directly without triggering parsing, so getPrInfoList must have filled it
     * first; with an empty list any index throws IndexOutOfBoundsException.
     */
    public PRInfo getSelectedPRInfo() {
        return prInfoList.get(currentSelectedIdx);
    }

    /**
     * A non-null object is parsed only while no details are held; later calls return the first
     * result and ignore their argument, and a null argument just returns what is held, which may
     * be null.
     */
    public KIOSKInfo initKIOSKInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The details are built only when kioskDetails is null: at first, or after
            // clearKioskDetails.
            if (this.kioskDetails == null)
                this.kioskDetails = new KIOSKInfo(jsonObject);
        }
        return this.kioskDetails;
    }

    public KIOSKInfo getKioskDetails() {
        return kioskDetails;
    }

    public void clearKioskDetails(){
        this.kioskDetails = null;
    }

    public FRInfo getFRInfo() {
        if (!FrJsonStr.equals("")) {
            // FRInfo is parsed when none is held: at first, or after clearFRInfo.
            if (frInfo == null) {
                frInfo = new FRInfo(FrJsonStr);
            }
        }
        return frInfo;
    }

    public void clearFRInfo() {
        this.frInfo = null;
    }

    /**
     * Unlike the kiosk details, each non-null object replaces the held value; null leaves it
     * unchanged.
     */
    public TNGInfo initTNGInfo(JSONObject jsonObject) {

        if (jsonObject != null) {
            this.TngDetails = new TNGInfo(jsonObject);
        }
        return TngDetails;
    }

    public TNGInfo getTngDetails() {
        return TngDetails;
    }

    /**
     * After this, getTngDetails returns null rather than the default object the field starts with,
     * until initTNGInfo is given a non-null object.
     */
    public void clearTngDetails(){
        this.TngDetails = null;
    }

    /**
     * Parses only when the list is empty, so a different array is ignored until clearSalatInfoList
     * runs; the no-argument getter returns the list without parsing.
     */
    public ArrayList<SalatInfo> getSalatInfoList(JSONArray salatJson) {
        if (salatJson != null) {
            if (salatInfoList.size()==0) {
                initSalatList(salatJson);
            }
        }
        return salatInfoList;
    }
    //initiate salat info list from the salat json array.
    private void initSalatList(JSONArray salatJson) {
        int arrayLength = salatJson.length();
        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONObject salatJsonObj = salatJson.getJSONObject(i);
                String salatHrsMinsStr = salatJsonObj.getString("p_iqamah_time");
                // The SalatInfo keeps the raw iqamah time string; only the numeric hours and
                // minutes set below may come from the computed sunset.
                SalatInfo salatInfo = new SalatInfo(salatJsonObj.getString("p_iqamah_time"), salatJsonObj.getString("p_title"), i);
                //index 3 is sunset; its time is calculated from the zip code
                if (i == 3 && MyMV.isText(salatHrsMinsStr)) {
                    salatHrsMinsStr = calculateSunset();
                }
                // If calculateSunset returns an empty string (no zip code, no geocoder match, or
                // an I/O error), that empty string is what gets passed here for entry 3.
                salatInfo.setSalatHrsMinsInt(salatHrsMinsStr);

                // Building always starts from an empty list, so list index i matches array index
                // i, which lets the lines below use get(i), get(i - 1) and get(0).
                salatInfoList.add(salatInfo);
                //indices 1 to 4 get the gap from the previous salat
                if(i>=1 && i<=4) {
                        // Example: entry 2 at 13:30 after entry 1 at 06:00 gets the 13:30 minus
                        // 06:00 gap; entries 5, 7, 9 and those past 10 get no gap in this loop.
                        salatInfo.setGapFromPreviousSalat(salatInfo.getSalat_hr(), salatInfo.getSalat_min(), salatInfoList.get(i - 1).getSalat_hr(), salatInfoList.get(i - 1).getSalat_min());
                }
                //Friday entries are only used when both title and time are set; their gap is measured from fajr
                else if (i==6 && !salatInfoList.get(i).getSalat_title().equals("") &&  !salatInfoList.get(i).getSalat_time().equals("")){
                    isFirstFriday = true;
                    salatInfo.setGapFromPreviousSalat(salatInfo.getSalat_hr(), salatInfo.getSalat_min(), salatInfoList.get(0).getSalat_hr(), salatInfoList.get(0).getSalat_min());
                }
                 else if (i==8 && !salatInfoList.get(i).getSalat_title().equals("") && !salatInfoList.get(i).getSalat_time().equals("")){
                    isSecondFriday = true;
                    salatInfo.setGapFromPreviousSalat(salatInfo.getSalat_hr(), salatInfo.getSalat_min(), salatInfoList.get(0).getSalat_hr(), salatInfoList.get(0).getSalat_min());
                }
                else if (i==10 && !salatInfoList.get(i).getSalat_title().equals("") && !salatInfoList.get(i).getSalat_time().equals("")){
                    isThirdFriday = true;
                    salatInfo.setGapFromPreviousSalat(salatInfo.getSalat_hr(), salatInfo.getSalat_min(), salatInfoList.get(0).getSalat_hr(), salatInfoList.get(0).getSalat_min());
                }
            }
            // Runs only after the whole array parsed; with fewer than five entries get(4) throws
            // IndexOutOfBoundsException, which the JSONException handler does not catch.
            calculateIshaToFajrGap();
        } catch (JSONException e) {
            e.printStackTrace();
            // No partial list is kept, so the next request builds it again.
            salatInfoList.clear();
        }
    }

    /**
     * Gives entry 0 its gap back to entry 4 of the previous day, since the wrap past midnight
     * would make a same-day difference negative.
     */
    private void calculateIshaToFajrGap(){
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.set(Calendar.HOUR_OF_DAY,salatInfoList.get(4).getSalat_hr());
        calendarNow.set(Calendar.MINUTE,salatInfoList.get(4).getSalat_min());
        long time1 = calendarNow.getTimeInMillis();

        // Hours and minutes are set as hour of day (0 to 23); the seconds and milliseconds left
        // over from now are the same in both readings, so they cancel. Example: entry 4 at 20:30
        // and entry 0 at 05:00 give 8 h 30 min, that is 30,600,000 ms.
        calendarNow.add(Calendar.DATE, 1); // add 1 day.
        calendarNow.set(Calendar.HOUR_OF_DAY,salatInfoList.get(0).getSalat_hr());
        calendarNow.set(Calendar.MINUTE,salatInfoList.get(0).getSalat_min());
        long time2 = calendarNow.getTimeInMillis();

        // Uses the one-argument overload taking milliseconds; across a daylight-saving change the
        // Calendar difference is an hour more or less than the clock gap.
        salatInfoList.get(0).setGapFromPreviousSalat(time2-time1);
    }

    //reset salatInfoList so it is rebuilt from the salat data on the next request.
    public void clearSalatInfoList(){
        salatInfoList.clear();
    }


    public String calculateSunset() {
        // With no zip code no lookup is tried; callers get the same empty string as for a failed
        // lookup.
        if(zip.equals("")){
            return "";
        }
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addressList;
        double lat = 0;
        double longitude = 0;
        try{

            // Asks for at most one match for the zip text and uses the first address's
            // coordinates.
            addressList = geocoder.getFromLocationName(zip,1);
            Log.d("FHD_DBG2", "CALCULATING SUNSET ZIPCODE:" +zip);
            // When the geocoder finds no match there is no sunset to give, as with no zip code.
            if(addressList.size()>0) {
                lat = addressList.get(0).getLatitude();
                longitude = addressList.get(0).getLongitude();
                Log.d("FHD_DBG2", "CALCULATING SUNSET LAT:" + lat);
                Log.d("FHD_DBG2", "CALCULATING SUNSET LONG:" + longitude);
            } else {
                return "";
            }

            location = new Location(lat, longitude);
            // The sunset is for today, in the device's default time zone, at the geocoded point.
            calculator = new SunriseSunsetCalculator(location, Calendar.getInstance().getTimeZone());
           Calendar sunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());
            // Twelve-hour format with an AM/PM marker in the default locale, for example 07:42 PM;
            // this is the string handed to setSalatHrsMinsInt.
            SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm aa");
            return timeformat.format(sunset.getTime());
        }catch (IOException e){
            // An I/O failure from the geocoder is reported to the user on screen and logged, then
            // the method falls through to return an empty string.
            Toast.makeText(context, "[MOHID] INVALID ZIPCODE - Cannot calculate Sunset Time!",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Log.e("FHD_DBG", e.toString());
        }
        return "";
    }

    /**
     * Same lazy pattern as the other lists: parses only when categoryList is empty, and
     * clearCategoryList forces a new parse.
     */
    public ArrayList<CategoryInfo> getCatList(JSONArray cat_json) {
        if (cat_json != null) {
            if (categoryList.size()==0) {
                initCatList(cat_json);
            }
        }
        return categoryList;
    }

    private void initCatList(JSONArray catJson) {
        int arrayLength = catJson.length();
        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONObject catJsonObj = catJson.getJSONObject(i);
                String type = catJsonObj.getString("type");
                String iconLink = catJsonObj.getString("icon_link");
                String color = catJsonObj.getString("color");
                // Categories without a gift_aid key count as Y; every other key is required and a
                // missing one raises JSONException.
                String gift_aid = "Y";
                if (catJsonObj.has("gift_aid")){
                    gift_aid = catJsonObj.getString("gift_aid");
                }

                CategoryInfo catObj = new CategoryInfo(catJsonObj.getString("cat_text"), catJsonObj.getString("cat_id"), catJsonObj.getString("min_amnt"), type, iconLink,color, gift_aid);

                categoryList.add(catObj);
            }

        } catch (JSONException e) {
            // Categories added before the failing element stay in the list; because it is then
            // non-empty, getCatList will not parse again until clearCategoryList runs.
            e.printStackTrace();
        }

    }

    public void clearCategoryList() {
        categoryList.clear();
    }

    public ArrayList<CategoryInfo> getCategoryList() {
        return categoryList;
    }

    public ArrayList<AnnouncementInfo> getAnnouncementList(JSONArray announceJson) {
        if (announceJson != null) {
            if (announcementList.size()==0) {
                initAnnounceList(announceJson);
            }
        }
        return announcementList;
    }

    private void initAnnounceList(JSONArray announceJson) {
        int arrayLength = announceJson.length();
        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONObject AnnounceJsonObj = announceJson.getJSONObject(i);
                // Missing date or description keys become empty strings, so only a non-object
                // element makes this loop throw.
                String date = "";
                if (AnnounceJsonObj.has("an_date")){
                    date = AnnounceJsonObj.getString("an_date");
                }
                String desc = "";
                if (AnnounceJsonObj.has("ann_desc")){
                    desc = AnnounceJsonObj.getString("ann_desc");
                }
                AnnouncementInfo announcerObj = new AnnouncementInfo(desc, date);
                announcementList.add(announcerObj);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearAnnouncementList() {
        announcementList.clear();
    }

    public ArrayList<AnnouncementInfo> getAnnouncementList() {
        return announcementList;
    }

    public void setCurrency(String currency) {
        // Maps a code to its symbol: EUR gives the euro sign, GBP the pound sign, and USD or any
        // other code gives a dollar sign; a null code throws NullPointerException from the string
        // switch.
        switch (currency) {
            case "EUR":
                this.currency = "\u20AC";
                break;
            case "GBP":
                this.currency = "\u00A3";
                break;
            case "USD":
            default:
                this.currency = "$";
                break;
        }

    }

    public String getCurrency() {
        return currency;
    }

    /**
     * A null object removes the terminal data, so getWnInfo returns null until a non-null object
     * is set again.
     */
    public void setWNInfo(JSONObject wnObject){
        if(wnObject!=null){
            try{
                initWNInfo(wnObject);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        else {
            // The next non-null call to setWNInfo creates a new WNInfo in initWNInfo.
            this.wnInfo=null;
        }
    }

    private void initWNInfo(JSONObject wnObject) throws JSONException {
        // The existing object is cleared and refilled in place rather than replaced, so a JSON
        // error halfway leaves it holding only what was read before the error.
        if(wnInfo==null){
            wnInfo=new WNInfo();
        }
        else wnInfo.clearAll();

        JSONArray terminalArray=wnObject.has("terminals")?wnObject.getJSONArray("terminals"):null;
        if(terminalArray!=null){
            int arrayLength = terminalArray.length();
            // Zero or one terminal counts as single; this is set only when a terminals array is
            // present, so otherwise the flag keeps whatever the new or cleared object holds.
            wnInfo.singleTerminal=arrayLength<=1;
            for (int i=0;i<arrayLength;i++){
                JSONObject ttObj=terminalArray.getJSONObject(i);
                if(ttObj!=null){
                    String tid=ttObj.getString("terminal");
                    String sharedSecret=ttObj.getString("ss");
                    wnInfo.setTerminalMap(tid,sharedSecret);
                }
            }
        }

        // Account associations are read only when several terminals exist; with a single terminal
        // they are skipped even if present.
        if(!wnInfo.singleTerminal){
            JSONArray assArr=wnObject.has("acct_associations")?wnObject.getJSONArray("acct_associations"):null;
            if(assArr!=null){
                int arrayLength= assArr.length();
                for(int j=0;j<arrayLength;j++){
                    JSONObject assObj=assArr.getJSONObject(j);
                    if(assObj!=null){
                        String id=assObj.getString("id");
                        String type = assObj.getString("type");
                        // The key joins id and type with a colon, so id 7 with type X is stored as
                        // 7:X and maps to that entry's terminal id.
                        String acctId=id+":"+type;
                        String tid=assObj.getString("terminal");
                        wnInfo.setAccountAssociation(acctId,tid);
                    }
                }
            }
        }
    }

    public WNInfo getWnInfo() {
        return wnInfo;
    }

    public Double getTransactionFee() {
        return transactionFee;
    }

    public void setTransactionFee(Double transactionFee) {
        this.transactionFee = transactionFee;
    }
}
