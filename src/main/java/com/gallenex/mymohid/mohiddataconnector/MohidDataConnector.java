/*
 * Connects the app to a remote portal over HTTP using Volley, keeping its results in the shared
 * MohidDataModel and reporting back asynchronously through the IMohidPlus delegate.
 * authenticateUser first resolves the host parts (prefix, subdomain, postfix) from a key, then
 * authenticates against that host; when that works, or when the remote settings text file matches
 * the key, createAddresses builds the per-site API URLs and saves them in default
 * SharedPreferences under "postUrl" and "getUrl". The update methods (categories, programs,
 * tickets, yearly timings) and mohidPostData read those stored addresses, so authentication must
 * have succeeded at least once before they can reach a valid endpoint. With the full update type,
 * categories, programs and tickets are fetched one after another, each request queued from the
 * success listener of the one before.
 */
package com.gallenex.mymohid.mohiddataconnector;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.gallenex.mymohid.mohiddataconnector.Utils.ConnectionDetector;
import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV;
import com.gallenex.mymohid.mohiddataconnector.Utils.VolleySingleton;
import com.gallenex.mymohid.mohiddataconnector.datamodel.CommunicationInfo;
import com.gallenex.mymohid.mohiddataconnector.datamodel.IMohidPlus;
import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MohidDataConnector {
    /**
     * Used for preferences, toasts and the Volley queue; toasts are shown from listener callbacks,
     * so it must stay usable for as long as requests can still be pending.
     */
    private Context context;
    /**
     * Receives every result and error; each listener below ends with at most one delegate call,
     * and some error branches make none.
     */
    private IMohidPlus delegate;
    /**
     * Process-wide model from MohidDataModel.getInstance; the connector overwrites its
     * CommunicationInfo and lists in place rather than owning a private copy.
     */
    private MohidDataModel data;
    /**
     * Rebuilt from the stored post URL each time updateMohidData, updateMohidPrdata or
     * updateMohidFrdata runs, so they always follow the latest saved address.
     */
    private String FRAddress, PRAddress;

    /**
     * Host parts used to build the authentication URL as prfix + subdomain + "." + pstfix;
     * authenticateUser overwrites all three from the server and saves them, and
     * checkLatestAvailableVersion reloads them from preferences.
     */
    private String prfix = "https://";
    private String pstfix = "portal.example";
    private String subdomain = "";
    /**
     * Last customer id seen by getStripeCustomerId; it is reset to empty at the start of each
     * call, so failure callbacks pass an empty string.
     */
    private String customerId = "";


    /**
     * Rewrites the stored addresses to the "api" path form on every construction, then copies them
     * into the model's CommunicationInfo so mohidPostData and getFlashScreenUrl work before any
     * new authentication.
     */
    public MohidDataConnector(IMohidPlus delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        this.data = MohidDataModel.getInstance(context);

        // "NONE" is the default when nothing is stored; it contains neither replaced word, so it
        // passes through unchanged and later "NONE" checks still catch a device that was never set
        // up.
        String tempGetAddress = PreferenceManager.getDefaultSharedPreferences(this.context).getString("getUrl", "NONE");
        String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(this.context).getString("postUrl", "NONE");

        // Every occurrence is replaced, e.g. ".../masjid/plus/kiosk/get_categories" becomes
        // ".../masjid/plus/api/get_categories"; the post address only gets the second replacement
        // here, and its "kiosk" part is replaced when FRAddress and PRAddress are built.
        tempGetAddress = tempGetAddress.replace("kiosk","api");
        tempGetAddress = tempGetAddress.replace("mymohid","api");

        tempPostAddress = tempPostAddress.replace("mymohid","api");

        // apply() writes to disk in the background, but the in-memory preference values change at
        // once, so the reads just below already see the rewritten URLs.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("getUrl", tempGetAddress).apply();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("postUrl", tempPostAddress).apply();


        data.getCommInfo().setPostAddress(PreferenceManager.getDefaultSharedPreferences(this.context).getString("postUrl", "NONE"));
        data.getCommInfo().setGetAddress(PreferenceManager.getDefaultSharedPreferences(this.context).getString("getUrl", "NONE"));
    }



    private void authenticateUserWithKey_mpm(final String key, final int devType) {
        final String URL = prfix + subdomain + "." + pstfix + "/masjid/plus/mobile/authenticate_mpm/" + key;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        // A null body ends the exchange with no delegate call at all.
                        if (response != null) {

                            if (response.has("result")) {
                                try {
                                    Object result = response.get("result");
                                    // Object.equals against a String literal, so only a JSON
                                    // string value exactly equal to "SUCCESS" passes; a boolean or
                                    // any other text goes to the fail branch.
                                    if (result.equals("SUCCESS")) {
                                        // parseSettingsJson throws JSONException when "message" is
                                        // missing, which the catch below turns into
                                        // AUTHENTICATE_FAIL.
                                        if (parseSettingsJson(response, key, devType)) {
                                            delegate.OnMohidAuthenticate(key, data.getCommInfo(), MyMV.AUTHENTICATE_SUCCESS);
                                        } else {
                                            delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                                        }
                                    } else {
                                        delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                                }
                            } else {
                                delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                            }
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested
                // in this first branch; checked later, it would be reported through the generic
                // network-error branch instead. The code 2 is passed on to the delegate as is.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x1A01]No Connection or Network Timeout - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else if (error instanceof ServerError) {
                    // The toast says a retry is happening, but on this path the delegate just
                    // receives AUTHENTICATE_FAIL.
                    Toast.makeText(context, "Re-trying Settings Download...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x1A02]Network Error - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else {
                    delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
                }
            }
        });

        // Zero retries: the request is attempted once, with MyMV.HTTP_TIMEOUT as its timeout in
        // milliseconds.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        try {
            // Asks Google Play services to update the security provider before the request goes
            // out; any exception is caught so the request is still queued.
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            String msg = e.getMessage();
        }

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "GET_UPGRADE_VERSION_TAG");

    }

    /**
     * Second stage for non-MPM devices: authenticates the key against the resolved host and, if
     * the response is unusable or the server fails, falls back to the remote settings text file
     * through downloadSettingsTextFile.
     */
    private void authenticateUserWithKey(final String key, final int devType) {
        final String URL = prfix + subdomain + "." + pstfix + "/masjid/plus/api/authenticate/" + key;

        String AuthURL = URL;
        // Only the sandbox postfix switches the scheme to plain http; for every other postfix the
        // URL keeps the prfix returned by the host lookup.
        if (pstfix.equals("portal-sandbox.example")) {
            AuthURL = "http://" + subdomain + "." + pstfix + "/masjid/plus/api/authenticate/" + key;
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(AuthURL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            // All four keys must be present, although parseSettingsJson reads only
                            // state, region and masjid; the country comes from the subdomain field
                            // instead.
                            if (response.has("country") && response.has("state") && response.has("region") && response.has("masjid")) {
                                try {
                                    if (parseSettingsJson(response, key, devType)) {
                                        delegate.OnMohidAuthenticate(key, data.getCommInfo(), MyMV.AUTHENTICATE_SUCCESS);
                                    } else {
                                        downloadSettingsTextFile(key);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    downloadSettingsTextFile(key);
                                }
                            } else {
                                downloadSettingsTextFile(key);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only timeouts, lost connections and network errors end with a network-error
                // callback; server errors and any other Volley error fall back to the settings
                // text file.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x1A01]No Connection or Network Timeout - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "Re-trying Settings Download...", Toast.LENGTH_LONG).show();
                    downloadSettingsTextFile(key);
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x1A02]Network Error - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else {
                    downloadSettingsTextFile(key);
                }
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            String msg = e.getMessage();
        }

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "GET_UPGRADE_VERSION_TAG");
    }

    /**
     * Public entry point for authentication, which runs as a chain of requests: this method asks
     * the host-lookup URL for prefix, postfix and subdomain for the key, saves them, then hands
     * over to the MPM or the regular second stage. The result arrives later through
     * OnMohidAuthenticate or OnMohidNetworkConnectionError, never as a return value.
     */
    public void authenticateUser(String key, final int devType) {
        // commit() writes synchronously; parseCategoriesJson later reads "devType" to decide
        // whether prayer timings are loaded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("devType",devType).commit();
        String authenticationKey = key;
        if(devType == MyMV.AUTHENTICATE_TYPE_MPM){
            // MPM keys are Base64 encoded; the part before '~' identifies the host
            try {
                // The key is decoded and cut at the first '~'; e.g. decoded text "host1~rest"
                // gives "host1", and text without '~' is used whole because split then returns a
                // one-element array.
                byte[] data = Base64.decode(key, Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                String[] bufArray =  text.split("~");
                authenticationKey = bufArray[0];
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Invalid Base64 makes Base64.decode throw IllegalArgumentException; the raw key
                // is then used for the lookup and the request is still sent after the toast.
                authenticationKey = key;
                Toast.makeText(context, "Key Error. Please re-enter MPM Key", Toast.LENGTH_LONG).show();
            }
        }
        // The lookup URL is the stored "hostUrl" preference, or the built-in default, with the
        // decoded key appended directly; the base must therefore end with '/'.
        String URL = PreferenceManager.getDefaultSharedPreferences(context).getString("hostUrl", "https://portal.example/masjid/plus/api/get_default_host/") + authenticationKey;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            // All three host parts are needed; a missing one goes straight to the
                            // settings-file fallback.
                            if (response.has("prefix") && response.has("postfix") && response.has("subdomain")) {
                                try {
                                    prfix = response.getString("prefix");
                                    pstfix = response.getString("postfix");
                                    subdomain = response.getString("subdomain");

                                    // Saved so that checkLatestAvailableVersion can rebuild the
                                    // host later without authenticating again; apply() is enough
                                    // because the fields hold the same values for the next step.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prfix", prfix).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pstfix", pstfix).apply();
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subdomain", subdomain).apply();

                                    if(devType == MyMV.AUTHENTICATE_TYPE_MPM){
                                        // The original key is passed on, not the decoded part, so
                                        // the MPM endpoint receives the full Base64 string.
                                        authenticateUserWithKey_mpm(key,devType);
                                    }else {
                                        authenticateUserWithKey(key, devType);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    downloadSettingsTextFile(key);
                                }
                            } else {
                                downloadSettingsTextFile(key);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error mapping as the non-MPM stage: timeouts and network errors report code
                // 2, and other failures try the settings text file.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x1A01]No Connection or Network Timeout - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "Re-trying Settings Download...", Toast.LENGTH_LONG).show();
                    downloadSettingsTextFile(key);
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x1A02]Network Error - Authentication Failure ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(2, error.getMessage(), "REQTYPE_AUTHENTICATE");
                } else {
                    downloadSettingsTextFile(key);
                }
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "GET_UPGRADE_VERSION_TAG");
    }





    /**
     * Maps the boolean from downloadSettings onto the delegate; downloadSettings reads the remote
     * file synchronously, so this call blocks the listener's thread until readFile returns.
     */
    private void downloadSettingsTextFile(String key) {
        if (downloadSettings(key)) {
            delegate.OnMohidAuthenticate(key, data.getCommInfo(), MyMV.AUTHENTICATE_SUCCESS);
        } else {
            delegate.OnMohidAuthenticate(key, null, MyMV.AUTHENTICATE_FAIL);
        }
    }


    /**
     * Builds a fresh CommunicationInfo from the current host fields and the response, makes it the
     * model's current info, saves the key as "kiosk_key", and returns whether createAddresses
     * accepted it. Missing JSON keys throw JSONException to the caller.
     */
    private boolean parseSettingsJson(JSONObject json, String key, final int devType) throws JSONException {
        CommunicationInfo buf = new CommunicationInfo();

        // The country slot holds the subdomain, which createAddresses places before the postfix as
        // the host label.
        buf.setCountry(subdomain);
        buf.setPrefix(prfix);
        buf.setPostfix(pstfix);

        if(devType == MyMV.AUTHENTICATE_TYPE_MPM){
            String message = json.getString("message");
            // MPM responses carry the location in a colon-separated message; e.g. "OK:s1:r1:m1"
            // gives state "s1", region "r1" and masjid "m1", and the first block is ignored. With
            // fewer than four blocks nothing is set, and the location fields keep whatever a new
            // CommunicationInfo starts with.
            String[] blocks = message.split(":");
            if(blocks.length>=4){
                buf.setState(blocks[1]);
                buf.setRegion(blocks[2]);
                buf.setMasjid(blocks[3]);
            }
        }else {
            buf.setState(json.getString("state"));
            buf.setRegion(json.getString("region"));
            buf.setMasjid(json.getString("masjid"));
        }
        // Stored before createAddresses runs, so the key is saved even when the address check then
        // fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kiosk_key", key).commit();
        data.setCommInfo(buf);

        return createAddresses(buf);
    }

    public String getFlashScreenUrl() {
        // Relies on the post address already being in the model, set either by the constructor
        // from preferences or by createAddresses.
        return data.getCommInfo().getPostAddress() + "/get_portal";
    }

    /**
     * Validates the location and builds the three site URLs from it, saving the post and get URLs
     * to preferences and the whole info to the model. Returns false after a toast when state,
     * region or masjid is empty or the "NONE" placeholder; prefix, postfix and country are not
     * checked.
     */
    private boolean createAddresses(CommunicationInfo settings) {
        String tPrefix = settings.getPrefix();
        String tPostfix = settings.getPostfix();
        String tCountry = settings.getCountry();
        String tState = settings.getState();
        String tRegion = settings.getRegion();
        String tMasjid = settings.getMasjid();
        String tempGetAddress, tempPostAddress, tempDonateAddress, tPrefix1;

        if (tState.equals("NONE") || tRegion.equals("NONE") || tMasjid.equals("NONE") || tState.equals("") || tRegion.equals("") || tMasjid.equals("")) {
            Toast.makeText(context, "[0x1A03]EMPTY Settings!", Toast.LENGTH_LONG).show();
            return false;
        } else {
            tPrefix1 = tPrefix + tCountry + "." + tPostfix + "/" + tState + "/";
            tempPostAddress = tPrefix1 + tRegion + "/" + tMasjid + "/masjid/plus/api";
            tempGetAddress = tPrefix1 + tRegion + "/" + tMasjid + "/masjid/plus/api/get_categories";
            tempDonateAddress = tPrefix1 + tRegion + "/" + tMasjid + "/masjid/online/donation";
            settings.setPostAddress(tempPostAddress);
            settings.setGetAddress(tempGetAddress);
            settings.setDonationUrl(tempDonateAddress);
            // commit() is synchronous, so updateMohidData, called right after in the
            // eight-argument overload, reads the new URLs from preferences.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("postUrl", settings.getPostAddress()).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("getUrl", settings.getGetAddress()).commit();
            data.setCommInfo(settings);
            return true;
        }
    }

    /**
     * Looks the key up in a remote settings text file and applies the first entry that yields
     * valid addresses. Only the first line of the file is read; it must start with
     * "KIOSKSETTINGS", and entries are separated by '_'. An empty key, an unreadable file or no
     * usable match gives false.
     */
    private boolean downloadSettings(String key) {
        CommunicationInfo settings = new CommunicationInfo();
        if (!key.equals("")) {

            String dataString = readFile("https://downloads.example/apk/kiosk_settings.txt");
            // A failed readFile returns its error text, which does not start with the header, so
            // that case ends here with false.
            if (dataString.startsWith("KIOSKSETTINGS")) {
                Log.d("FHD_DBG", "VALID SETTINGS:" + dataString + "\n");
                String[] settingsList = dataString.split("_");
                // Index 0 is the header and is skipped; e.g.
                // "KIOSKSETTINGS_abc:uk:s:r:m_def:us:a:b:c" yields the entries "abc:uk:s:r:m" and
                // "def:us:a:b:c".
                for (int i = 1; i < settingsList.length; ++i) {
                    Log.d("FHD_DBG", "SETTING:(" + key + ")" + settingsList[i] + "\n");
                    // Exactly five word groups joined by ':' are required; \w covers letters,
                    // digits and underscore, but underscores are already used as separators by the
                    // split above.
                    if (settingsList[i].matches("\\w+:\\w+:\\w+:\\w+:\\w+")) {
                        String[] sublist = settingsList[i].split(":");
                        // Only the file side is lowercased, so a key with any uppercase letter
                        // never matches an entry.
                        if (sublist[0].toLowerCase().equals(key)) {
                            Log.d("FHD_DBG", "MATCH:(" + key + ")" + sublist[0] + "\n");
                            String tempCountry = sublist[1];
                            String tempState = sublist[2];
                            String tempRegion = sublist[3];
                            String tempMasjid = sublist[4];
                            settings.setCountry(tempCountry);
                            settings.setState(tempState);
                            settings.setRegion(tempRegion);
                            settings.setMasjid(tempMasjid);
                            // Key and model info are saved before createAddresses runs; if it
                            // rejects the entry the loop keeps going and a later matching entry
                            // can still succeed.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kiosk_key", key).commit();
                            data.setCommInfo(settings);
                            if (createAddresses(settings)) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }


    /**
     * Asks the saved host for the newest version code and tells the delegate where to download an
     * update when it is newer than myVersionCode. It needs the host parts saved by
     * authenticateUser; if any of them is empty, a re-authenticate toast is shown and no request
     * is made.
     */
    public void checkLatestAvailableVersion(final int myVersionCode) {
        prfix = PreferenceManager.getDefaultSharedPreferences(context).getString("prfix", "");
        pstfix = PreferenceManager.getDefaultSharedPreferences(context).getString("pstfix", "");
        subdomain = PreferenceManager.getDefaultSharedPreferences(context).getString("subdomain", "");
        if (prfix.isEmpty() || pstfix.isEmpty() || subdomain.isEmpty()) {
            Toast.makeText(context, "[0x0500] Re-Authenticate MOHID Plus KIOSK ...", Toast.LENGTH_LONG).show();
            delegate.OnMohidStripeCustomerId(false, customerId);
            return;
        }

        String URL = prfix + subdomain + "." + pstfix + "/masjid/plus/kiosk/update/get_version";
        String tempURL = URL;
        // Codes above 199 use the separate "pro" endpoint; e.g. 205 queries
        // ".../update/get_version_pro", while 150 queries ".../update/get_version".
        if (myVersionCode > 199) {
            tempURL = prfix + subdomain + "." + pstfix + "/masjid/plus/kiosk/update/get_version_pro";
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(tempURL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // A missing "version" key or a code of 0 or less falls back to the
                            // version file; the fallback returns at once for negative codes, so
                            // only 0 actually reads the file.
                            if (!response.has("version") || myVersionCode <= 0) {
                                checkForUpdateByVersionCode(myVersionCode);
                            } else {
                                try {
                                    int newVersionCode = Integer.parseInt(response.getString("version"));
                                    // Equal or lower server versions only show a toast; a newer
                                    // one reaches the delegate only when the response also carries
                                    // "location".
                                    if (newVersionCode <= myVersionCode) {
                                        Toast.makeText(context, "No update available ...", Toast.LENGTH_LONG).show();
                                    } else {
                                        if (response.has("location")) {
                                            delegate.OnMohidVersionCheckResponse(true, response.getString("location"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "[0x0200]Version Code not Available - Update Failure ...", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection problems only show a toast, while server errors and unclassified
                // errors fall back to the version file check.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x0201][" + prfix + subdomain + "." + pstfix + " No Connection or Network Timeout - Upgrade Failure ...", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "Re-trying Update Check ...", Toast.LENGTH_LONG).show();
                    checkForUpdateByVersionCode(myVersionCode);
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x0202]Network Error - Upgrade Failure ...", Toast.LENGTH_LONG).show();
                } else {
                    checkForUpdateByVersionCode(myVersionCode);
                }
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "GET_UPGRADE_VERSION_TAG");
    }

    /**
     * Reads a version number from a fixed download location and offers the fixed apk link when it
     * is greater than myVersionCode. Negative codes skip the check entirely.
     */
    private void checkForUpdateByVersionCode(int myVersionCode) {
        if (myVersionCode < 0) {
            return;
        }

        try {
            String versionCodeStr = readFile("https://downloads.example/apk/version.txt");
            versionCodeStr = readFile("https://downloads.example/apk/version_pro.txt");
            // The value parsed is the one from the last readFile; e.g. "210" against 205 offers
            // the update, while non-numeric text such as readFile's error string throws
            // NumberFormatException, which the catch below turns into an error toast.
            int newCode = Integer.parseInt(versionCodeStr);
            if (newCode > myVersionCode) {
                delegate.OnMohidVersionCheckResponse(true, "https://downloads.example/apk/app_pro.apk");
            } else {
                Toast.makeText(context, "No update available ...", Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            Log.e("MDC", "Invalid number online");
            Toast.makeText(context, "Version Check Error [" + e.toString() + "]", Toast.LENGTH_LONG).show();
        }

    }

    public String getSDKVersionName(){
        // Taken from this module's generated BuildConfig, not from the host application's.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Sets the location directly from the given values instead of authenticating, then starts a
     * data update for it. message is saved as "kiosk_key" and is used as the username for the
     * update; dType is the update type passed on, while devType is the device type saved for
     * parseCategoriesJson.
     */
    public void updateMohidData(String message, String country, String state, String region, String masjid, int dType, String postfix, int devType) {
        CommunicationInfo buf = new CommunicationInfo();
        buf.setCountry(country);
        buf.setState(state);
        buf.setRegion(region);
        buf.setMasjid(masjid);
        buf.setPostfix(postfix);
        // Only the two portal postfixes get https; any other postfix is reached over http.
        if(postfix.equals("portal.example") || postfix.equals("portal-sandbox.example") ){
            buf.setPrefix("https://");
        }else{
            buf.setPrefix("http://");
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kiosk_key", message).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("devType", devType).commit();
        data.setCommInfo(buf);
        // The two-argument overload reads the URLs that createAddresses has just committed; an
        // invalid location stops here after its toast, with no delegate call.
        if (createAddresses(buf)) {
            updateMohidData(message, dType);
        }
    }

    /**
     * Rebuilds the addresses from the given location, then downloads the full-year prayer timing
     * table and passes it to the delegate as raw JSON text. Nothing is sent when createAddresses
     * rejects the location.
     */
    public void updateYearlyMasjidSalatAdhanData(String country, String state, String region, String masjid, String postfix) {
        CommunicationInfo buf = new CommunicationInfo();
        buf.setCountry(country);
        buf.setState(state);
        buf.setRegion(region);
        buf.setMasjid(masjid);
        buf.setPostfix(postfix);

        if (createAddresses(buf)) {
            // Reads back the post URL committed by createAddresses and appends the yearly-timings
            // path.
            String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("postUrl", "NONE") + "/get_prayer_timings_full_year/j";
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(tempPostAddress, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                parseYearlySalatData(response);
                                delegate.OnMohidUpdateYearlySalat(data.getYearlyTimingsJsonStr());
                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        final int httpStatusCode = error.networkResponse.statusCode;
                    }

                    // Only these three error kinds reach the delegate; an AuthFailureError or
                    // ParseError ends with no callback. Timeouts and lost connections are tested
                    // before NetworkError, their superclass.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(context, "[0x2A01] UPDATE FAILURE - No Connection or Network Timeout ...", Toast.LENGTH_LONG).show();
                        delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_TIMEOUT, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                    } else if (error instanceof NetworkError) {
                        Toast.makeText(context, "[0x2A02] UPDATE FAILURE - Network Error ...", Toast.LENGTH_LONG).show();
                        delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_NO_CONNECTION, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                    } else if (error instanceof ServerError) {
                        Toast.makeText(context, "[0x2A04] UPDATE FAILURE - Server Error ...", Toast.LENGTH_LONG).show();
                        delegate.OnMohidNetworkConnectionError(5, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                    }
                }
            });


            // Three retries here, unlike the authentication requests, which allow none.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    MyMV.HTTP_TIMEOUT,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                    "REQTYPE_GET_YEARLY_SALAT");

        }
    }

    private void parseYearlySalatData(JSONObject response) {
        if (response != null) {
            // The response is stored as text, and the delegate callback then reads it back from
            // the model.
            data.setYearlyTimingsJsonStr(response.toString());
        }
    }

    /**
     * Looks up addresses for a postcode through an external address API, with token and postcode
     * added to the URL, and passes the response JSON to the delegate unchanged.
     */
    public void getUkAddressFromPostCode(String token, String postCode) {
        String tempPostAddress = "https://api.getaddress.io/find/" + postCode + "?api-key=" + token;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(tempPostAddress, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            delegate.OnGetAddressUkResult(response);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    final int httpStatusCode = error.networkResponse.statusCode;
                }

                // All connection-class errors share DATA_UPDATE_FAILURE_TIMEOUT, server and parse
                // errors use code 6, and any other error, such as an authorization failure, ends
                // without a callback.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_TIMEOUT, error.getMessage(), "REQTYPE_GET_UK_ADDRESS");
                } else if (error instanceof ServerError || error instanceof ParseError) {
                    delegate.OnMohidNetworkConnectionError(6, error.getMessage(), "REQTYPE_GET_UK_ADDRESS");
                }

            }
        });


        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "REQTYPE_GET_CATEGORIES");
    }

    /**
     * Starts a data update for the given username: checks connectivity and the stored addresses,
     * then requests categories; with UPDATE_TYPE_ALL the programs and ticket requests follow from
     * getCategories' success listener.
     */
    public void updateMohidData(String username, final int type) {
        ConnectionDetector cd = new ConnectionDetector(context);

        String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("postUrl", "NONE");
        String tempGetAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("getUrl", "NONE");
        // Both addresses are built even when the device is offline; the "kiosk" to "api"
        // replacement turns ".../masjid/plus/kiosk" into
        // ".../masjid/plus/api/get_ticket_details/j".
        FRAddress = tempPostAddress.replace("kiosk","api") + "/get_ticket_details/j";
        PRAddress = tempPostAddress.replace("kiosk","api") + "/get_programs_details/j";
        if (cd.isConnectingToInternet()) {

            // Catches both the "NONE" default and an empty saved value before any request is made.
            if (tempGetAddress.equals("NONE") || tempPostAddress.equals("NONE") || tempGetAddress.equals("") || tempPostAddress.equals("")) {
                Toast.makeText(context, "[0x0300]INVALID URL !", Toast.LENGTH_SHORT).show();
                delegate.OnMohidUpdataData(null, MyMV.DATA_UPDATE_FAILURE_INVALID_ADDRESS);
            } else {
                // Example: get URL ".../masjid/plus/api/get_categories" and username "k1" give
                // ".../get_categories/k1/j/".
                getCategories(tempGetAddress + "/" + username + "/j/", type);
            }
        } else {
            delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_NO_CONNECTION, "", "REQTYPE_GET_CATEGORIES");
        }
    }

    /**
     * Fetches the customer id for the current site from the stored post address and reports it
     * with a success flag; every failure path, including all Volley errors, reports false with the
     * (then empty) customerId.
     */
    public void getStripeCustomerId(){
        String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("postUrl", "");
        customerId = "";
        if(tempPostAddress==""){
            Toast.makeText(context, "[0x0500] Re-Authenticate MOHID Plus KIOSK ...", Toast.LENGTH_LONG).show();
            delegate.OnMohidStripeCustomerId(false, customerId);
            return;
        }
        String URL = tempPostAddress + "/get_stripe_customer_id";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            if (!response.has("customer_id")) {
                                Toast.makeText(context, "[0x0301]Customer Id not received - Please try again ...", Toast.LENGTH_LONG).show();
                                delegate.OnMohidStripeCustomerId(false, customerId);
                            } else {
                                try {
                                    customerId = response.getString("customer_id");

                                    // A present but empty id is treated as a failure, the same as
                                    // a missing key.
                                    if (!customerId.isEmpty()) {
                                        delegate.OnMohidStripeCustomerId(true, customerId);
                                    } else {
                                        Toast.makeText(context, "[0x0302]Empty Customer Id received - Please try again ...", Toast.LENGTH_LONG).show();
                                        delegate.OnMohidStripeCustomerId(false, customerId);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "[0x0300]Customer Id not available - Please try again ...", Toast.LENGTH_LONG).show();
                                    delegate.OnMohidStripeCustomerId(false, customerId);
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x0201][" + prfix + subdomain + "." + pstfix + " No Connection or Network Timeout - Please try again ...", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "[0x0202][" + prfix + subdomain + "." + pstfix + " Server Error - Please try again ...", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x0203]Network Error - Transaction Failure ...", Toast.LENGTH_LONG).show();
                }

                // Runs after whichever toast matched, so each error, including ones with no toast
                // of their own, produces exactly one false callback.
                delegate.OnMohidStripeCustomerId(false, customerId);
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "GET_STRIPE_CUSTOMER_ID_TAG");
    }

    /**
     * Fetches the category payload and, once parseCategoriesJson succeeds, either reports success
     * (UPDATE_TYPE_CAT) or moves on to programs (UPDATE_TYPE_ALL); other type values parse the
     * data but make no callback.
     */
    private void getCategories(String URL, final int type) {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // When parsing fails, parseCategoriesJson has already reported
                        // DATA_UPDATE_FAILURE_INVALID, so nothing more is sent here.
                        if (response != null && parseCategoriesJson(response)) {
                            if (type == MyMV.UPDATE_TYPE_ALL) {
                                updateMohidPrdata(MyMV.UPDATE_TYPE_ALL);
                            } else if (type == MyMV.UPDATE_TYPE_CAT) {
                                delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null) {
                    final int httpStatusCode = error.networkResponse.statusCode;
                }

                // Authorization failures go to OnMohidUpdataData with code 7, and parse errors go
                // there as invalid data, while connection and server errors use the network-error
                // callback instead.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x2A01] UPDATE FAILURE - No Connection or Network Timeout ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_TIMEOUT, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(context, "[0x2A03] UPDATE FAILURE - Authorization Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidUpdataData(null, 7);
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "[0x2A04] UPDATE FAILURE - Server Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(5, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x2A02] UPDATE FAILURE - Network Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_NO_CONNECTION, error.getMessage(), "REQTYPE_GET_CATEGORIES");
                } else if (error instanceof ParseError) {
                    Toast.makeText(context, "[0x2A05] UPDATE FAILURE - Parse Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidUpdataData(null, MyMV.DATA_UPDATE_FAILURE_INVALID);
                }

            }
        });


        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq,
                "REQTYPE_GET_CATEGORIES");
    }

    /**
     * Clears the model's lists, then copies the category payload into the model. Required keys
     * throw JSONException, which is reported here and gives false; fields set before the failing
     * key keep their new values and the cleared lists stay empty.
     */
    private boolean parseCategoriesJson(JSONObject response) {
        data.clearSalatInfoList();
        data.clearCategoryList();
        data.clearKioskDetails();
        data.clearAnnouncementList();
        // Defaults to 0 when authenticateUser or the eight-argument updateMohidData has never
        // saved a device type.
        int devType = PreferenceManager.getDefaultSharedPreferences(context).getInt("devType", 0);


        try {

            data.setIsApp(response.getBoolean("is_app"));
            data.setMain_app_color(response.getString("app_main_color"));
            data.setAccent_app_color(response.getString("app_secondary_color"));
            if (response.has("is_rtl"))
                data.setRTL(response.getBoolean("is_rtl"));
            data.setMimbr_enabled(response.getBoolean("mimbr_enabled"));
            data.setQr_link(response.getString("mimbr_link"));
            // The daily flag is read only when the weekly one is present, and must then exist too.
            if(response.has("allow_weekly_donation")){
                data.setWeekly_allowed(response.getString("allow_weekly_donation"));
                data.setDaily_allowed(response.getString("allow_daily_donation"));
            }

            JSONObject jsonMasjidDetails = null;
            JSONObject jsonMasjidAddress = null;
            JSONArray jsonSalat = null;
            JSONObject jsonAzanTime = null;
            JSONArray jsonDonation_cat = null;
            JSONArray jsonAnnouncements = null;

            JSONObject jsonTNGDetails = null;

            JSONObject jsonKIOSKConfig = null;

            jsonMasjidDetails = response.getJSONObject("masjid_details");
            jsonMasjidAddress = jsonMasjidDetails.getJSONObject("address");
            jsonSalat = response.getJSONArray("prayer_timing");
            jsonAzanTime = response.getJSONObject("azan_time");
            jsonDonation_cat = response.getJSONArray("donation_category");
            jsonAnnouncements = response.getJSONArray("announcements");
            if (response.has("get_address_token"))
                data.setGetAddressUkToken(response.getString("get_address_token"));

            if(response.has("kiosk_details")){
                // An empty config arrives as an empty JSON array rather than an object; its text
                // "[]" is tested first so getJSONObject is not called on it, and the config stays
                // null.
                String stCheck=response.getString("kiosk_details");
                if(stCheck!=null && !stCheck.equals("[]"))
                    jsonKIOSKConfig = response.getJSONObject("kiosk_details");
            }else{
                jsonKIOSKConfig = null;
            }

            if(response.has("tng_config")){
                String stCheck=response.getString("tng_config");
                if(stCheck!=null && !stCheck.equals("[]"))
                    jsonTNGDetails = response.getJSONObject("tng_config");
            }else{
                jsonTNGDetails = null;
            }


            // Unlike kiosk and TNG details, which leave the model untouched when absent, this info
            // is always replaced, with null when the key is missing or "[]".
            if (response.has("wn_details")) {
                String stCheck = response.getString("wn_details");
                if (stCheck == null || stCheck.equals("[]")) {
                    data.setWNInfo(null);
                } else {
                    JSONObject wnDetails = response.getJSONObject("wn_details");
                    data.setWNInfo(wnDetails);
                }
            }else{
                data.setWNInfo(null);
            }

            JSONArray jsonMultimediaVideos = response.getJSONArray("multimedia_videos");
            JSONObject jsonSocialMediaLinks = response.getJSONObject("social_media_links");

            // The raw JSON text of each section is kept in the model beside the parsed fields
            // below.
            data.setMasjidAddressJsonStr(jsonMasjidAddress.toString());
            data.setSalatJsonStr(jsonSalat.toString());
            data.setAdhanTimesJsonStr(jsonAzanTime.toString());
            data.setDonationCategoryJsonStr(jsonDonation_cat.toString());
            data.setAnnouncementsJsonStr(jsonAnnouncements.toString());
            data.setVideosJsonStr(jsonMultimediaVideos.toString());
            data.setSocialMediaLinksJsonStr(jsonSocialMediaLinks.toString());

// Masjid Details
            data.setName(jsonMasjidDetails.getString("m_name"));
            data.setCurrency(jsonMasjidDetails.getString("currency"));
            data.setZip(jsonMasjidAddress.getString("m_postal"));
            data.setAddress_1(jsonMasjidAddress.getString("m_address1"));
            data.setAddress_2(jsonMasjidAddress.getString("m_address2"));
            data.setAddress_city(jsonMasjidAddress.getString("m_city"));
            data.setAddress_state(jsonMasjidAddress.getString("m_state"));
            data.setAddress_country(jsonMasjidAddress.getString("m_country"));

            data.setM_phone(jsonMasjidDetails.getString("m_phone"));
            data.setM_website(jsonMasjidDetails.getString("m_website"));
            data.setM_email(jsonMasjidDetails.getString("m_email"));
            data.setUse_m_adhan(jsonMasjidDetails.getString("use_m_azan"));
            data.setMpm_subscribed(jsonMasjidDetails.getString("is_mpm_subscribed"));


            String extraFee = "0.0";

            // Prayer timings are parsed into the list only for non-MPM device types; the raw
            // timing JSON is stored above either way.
            if (devType != MyMV.AUTHENTICATE_TYPE_MPM && devType != MyMV.AUTHENTICATE_TYPE_MPM_APP)
                data.getSalatInfoList(jsonSalat);
            data.getCatList(jsonDonation_cat);
            data.getAnnouncementList(jsonAnnouncements);
            // The kiosk fee is optional and defaults to "0.0", giving 0.0 percent, while the MPM
            // and transaction fees are required.
            if(jsonMasjidDetails.has("extra_fee_kiosk"))
                extraFee = jsonMasjidDetails.getString("extra_fee_kiosk");

            data.setExtraFeePercentage(Double.parseDouble(extraFee));
            data.setExtraFeePercentageMPM(Double.parseDouble(jsonMasjidDetails.getString("extra_fee_mpm")));
            data.setTransactionFee(Double.parseDouble(jsonMasjidDetails.getString("transaction_fee")));
            data.setRecurringAllowed(jsonMasjidDetails.getString("recurring_allowed"));

            if(jsonMasjidDetails.has("pro_layout_allowed"))
                data.setProLayoutAllowed(jsonMasjidDetails.getString("pro_layout_allowed"));

            // Kiosk and TNG configs are applied only when a non-empty object was found above.
            if (jsonKIOSKConfig != null) {
                data.initKIOSKInfo(jsonKIOSKConfig);
            }

            if (jsonTNGDetails != null) {
                data.initTNGInfo(jsonTNGDetails);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "[0x3A01]UPDATE FAILURE - INVALID DATA Received!", Toast.LENGTH_LONG).show();
            delegate.OnMohidUpdataData(null, MyMV.DATA_UPDATE_FAILURE_INVALID);
            return false;
        }

    }

    private void setDummyWNInfo(){
        JSONObject jMain = new JSONObject();
        // Vendor Tables *****************************
        JSONArray terminals = new JSONArray();
        JSONArray accountMatches = new JSONArray();

        JSONObject term1 = new JSONObject();
        JSONObject term2 = new JSONObject();
        JSONObject act1 = new JSONObject();
        JSONObject act2 = new JSONObject();
        JSONObject act3 = new JSONObject();
        JSONObject act4 = new JSONObject();
        JSONObject act5 = new JSONObject();
        try {
            term1.put("terminal", "3534001");
            term1.put("ss", "YOUR_TERMINAL_SECRET");

            term2.put("terminal", "3534006");
            term2.put("ss", "YOUR_TERMINAL_SECRET");

            act1.put("id", "31");
            act1.put("type", "D");
            act1.put("terminal", "3534001");

            act2.put("id", "25");
            act2.put("type", "D");
            act2.put("terminal", "3534006");

            act3.put("id", "28");
            act3.put("type", "D");
            act3.put("terminal", "3534006");

            act4.put("id", "149");
            act4.put("type", "P");
            act4.put("terminal", "3534001");

            act5.put("id", "1");
            act5.put("type", "F");
            act5.put("terminal", "3534006");

        }catch (JSONException e) {
            e.printStackTrace();
        }

        terminals.put(term1);
        terminals.put(term2);
        accountMatches.put(act1);
        accountMatches.put(act2);
        accountMatches.put(act3);
        accountMatches.put(act4);
        accountMatches.put(act5);
        //End of Vendor Table ******************************
        try {
            jMain.put("terminals", terminals);
            jMain.put("acct_associations", accountMatches);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.setWNInfo(jMain);

    }

    /**
     * Downloads the programs payload as a raw string, stores it in the model, and either reports
     * it (UPDATE_TYPE_PR) or continues the full update with tickets (UPDATE_TYPE_ALL).
     */
    public void updateMohidPrdata(final int type) {
        String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("postUrl", "NONE");
        // The "kiosk" to "api" replacement means a post address saved in the older form still
        // reaches the api path, e.g. ".../masjid/plus/kiosk" becomes
        // ".../masjid/plus/api/get_programs_details/j".
        PRAddress = tempPostAddress.replace("kiosk","api") + "/get_programs_details/j";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, PRAddress,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            data.clearPrInfoList();
                            data.setPrJsonStr(response);
                            if (type == MyMV.UPDATE_TYPE_PR) {
                                delegate.OnMohidUpdatePrograms(response);
                            } else if (type == MyMV.UPDATE_TYPE_ALL) {
                                updateMohidFrdata(MyMV.UPDATE_TYPE_ALL);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x4A01]PR UPDATE FAILURE - No Connection or Network Timeout ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_TIMEOUT, error.getMessage(), "REQTYPE_GET_PR");
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(context, "[0x4A03]PR UPDATE FAILURE - Authorization Error ...", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "[0x4A04]PR UPDATE FAILURE - Server Error ...", Toast.LENGTH_LONG).show();
                    // During a full update, server and parse errors still report success with the
                    // categories already loaded, and tickets are not fetched; authorization errors
                    // only show a toast.
                    if (type == MyMV.UPDATE_TYPE_ALL) {
                        delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                    }
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x4A02]PR UPDATE FAILURE - Network Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_NO_CONNECTION, error.getMessage(), "REQTYPE_GET_PR");
                } else if (error instanceof ParseError) {
                    Toast.makeText(context, "[0x4A05]PR UPDATE FAILURE - Parse Error ...", Toast.LENGTH_LONG).show();
                    if (type == MyMV.UPDATE_TYPE_ALL) {
                        delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                    }
                }
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest,
                "REQTYPE_GET_PR");
    }

    /**
     * Last step of the full-update chain: downloads the ticket payload as a raw string, stores it,
     * and reports either the whole model (UPDATE_TYPE_ALL) or just the response (UPDATE_TYPE_FR).
     */
    public void updateMohidFrdata(final int type) {
        String tempPostAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("postUrl", "NONE");
        FRAddress = tempPostAddress.replace("kiosk","api") + "/get_ticket_details/j";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, FRAddress,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            data.clearFRInfo();
                            data.setFrJsonStr(response);
                            if (type == MyMV.UPDATE_TYPE_ALL) {
                                delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                            } else if (type == MyMV.UPDATE_TYPE_FR) {
                                delegate.OnMohidUpdateFundRaiser(response);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(context, "[0x5A01]FR UPDATE FAILURE - No Connection or Network Timeout ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_TIMEOUT, error.getMessage(), "REQTYPE_GET_FR");
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(context, "[0x5A03]FR UPDATE FAILURE - Authorization Error ...", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "[0x5A04]FR UPDATE FAILURE - Server Error ...", Toast.LENGTH_LONG).show();
                    // As with programs, server and parse errors during a full update still end
                    // with a success report for the data loaded so far.
                    if (type == MyMV.UPDATE_TYPE_ALL) {
                        delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                    }
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "[0x5A02]FR UPDATE FAILURE - Network Error ...", Toast.LENGTH_LONG).show();
                    delegate.OnMohidNetworkConnectionError(MyMV.DATA_UPDATE_FAILURE_NO_CONNECTION, error.getMessage(), "REQTYPE_GET_FR");
                } else if (error instanceof ParseError) {
                    Toast.makeText(context, "[0x5A05]FR UPDATE FAILURE - Parse Error ...", Toast.LENGTH_LONG).show();
                    if (type == MyMV.UPDATE_TYPE_ALL) {
                        delegate.OnMohidUpdataData(data, MyMV.DATA_UPDATE_SUCCESS);
                    }
                }
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MyMV.HTTP_TIMEOUT,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest,
                "REQTYPE_GET_FR");
    }


    /**
     * Sends a form POST for one transaction type, choosing the endpoint suffix and queue tag from
     * transType and routing the response to the matching delegate callback. The base is the
     * model's post address, which the constructor and createAddresses keep equal to the stored
     * "postUrl". The caller sets timeout and retry count per call.
     */
    public void mohidPostData(final Map<String, String> params, final int transType, int timeOutMillSecs, int maxNumOfRetries) {
        String postURL = data.getCommInfo().getPostAddress();
        String transTag = "MOHID_TRANSACTION";
        // All five donation types share "/add_donation" and keep the default "MOHID_TRANSACTION"
        // tag; a transType matching no branch posts to the bare base address with that tag.
        if (transType == MyMV.TRANSTYPE_SINGLE_DONATION || transType == MyMV.TRANSTYPE_REC_DONATION || transType == MyMV.TRANSTYPE_TNG || transType == MyMV.TRANSTYPE_SINGLE_FR_DONATION || transType == MyMV.TRANSTYPE_REC_FR_DONATION) {
            postURL += "/add_donation";
        }else if (transType == MyMV.TRANSTYPE_STRIPE_CONN_TOKEN) { //Stripe connection token
            postURL += "/get_connection_token";
            transTag = "TRANSTYPE_STRIPE_CONNTOKEN_TAG";
        }else if (transType == MyMV.TRANSTYPE_UPDATE_DONOR) { //Update donor
            postURL += "/update_donor";
            transTag = "TRANSTYPE_UPDATE_DONOR_TAG";
        }else if (transType == MyMV.TRANSTYPE_DEVICE_UPDATE) { //Device update
            postURL += "/send_device_update";
            transTag = "TRANSTYPE_DEVICE_UPDATE_TAG";
        }else if (transType == MyMV.TRANSTYPE_SUBSCRIBE) {
            transTag = "TRANSTYPE_SUBSCRIBE";
            postURL += "/subscribe_list";
        } else if (transType == MyMV.TRANSTYPE_REG_ID) {
            transTag = "TRANSTYPE_REG_ID";
            postURL += "/store_reg_id";
        } else if (transType == MyMV.TRANSTYPE_HEARTBEAT) {
            transTag = "TRANSTYPE_HEARTBEAT";
            postURL += "/add_event_log";
        } else if (transType == MyMV.TRANSTYPE_USER_SEARCH) {
            transTag = "TRANSTYPE_USER_SEARCH";
            postURL += "/search_donor";
        } else if (transType == MyMV.TRANSTYPE_FR_TICKET) {
            transTag = "TRANSTYPE_FR_TICKET";
            postURL += "/add_ticket";
        } else if (transType == MyMV.TRANSTYPE_REC_PROG || transType == MyMV.TRANSTYPE_SINGLE_PROG) {
            transTag = "TRANSTYPE_PROG";
            postURL += "/add_program";
        } else if (transType == MyMV.TRANSTYPE_RECEIPT) { //Contactless transaction
            transTag = "TRANSTYPE_RECEIPT_TAG";
            postURL += "/contactless_transaction_receipt";
        }

        final String finalTransTag = transTag;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, postURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Types without a dedicated callback, such as donations, device updates,
                        // tickets, programs and receipts, all end in OnMohidTransactionResult.
                        if (transType == MyMV.TRANSTYPE_SUBSCRIBE) {
                            delegate.OnMohidSubscriptionResult(response);
                        } else if(transType == MyMV.TRANSTYPE_REG_ID){
                            delegate.OnMohidRegIdStoreResult(response);
                        }else if (transType == MyMV.TRANSTYPE_HEARTBEAT) {
                            delegate.OnMohidHeartbeatResult(response);
                        } else if (transType == MyMV.TRANSTYPE_USER_SEARCH) {
                            delegate.OnMohidUserSearchResult(response);
                        } else if (transType == MyMV.TRANSTYPE_STRIPE_CONN_TOKEN) { //Stripe connection token
                            delegate.OnMohidStripeConnectionTokenResponse(response);
                        } else if (transType == MyMV.TRANSTYPE_UPDATE_DONOR) { //Update donor
                            delegate.OnMohidUpdateDonorResponse(response);
                        } else {
                            Log.d("MDC", "Calling OnMohidTransactionResult... response:" + response);
                            delegate.OnMohidTransactionResult(response);
                        }
                        Log.d("MDC", finalTransTag + "response:" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a network response, for example on a timeout, the status code passed on
                // is 0, so the delegate tells transport failures from HTTP errors by this value.
                int sCode = 0;
                Log.d("MDC", "Volley ERROR:[" + error.networkResponse+"]"+error.getMessage());
                if (error.networkResponse != null) {
                    sCode = error.networkResponse.statusCode;
                }
                delegate.OnMohidNetworkConnectionError(sCode, error.getMessage(), finalTransTag);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley takes the request body from getParams as form-encoded fields; the
                // caller's map is used as it is.
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeOutMillSecs,
                maxNumOfRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request to the queue along with a unique string tag
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest,
                transTag);
    }

    /**
     * Opens the URL synchronously and returns only its first line; a malformed URL or any IO
     * failure returns the text "Problem reading the file" instead of throwing. An empty response
     * gives null from readLine.
     */
    public String readFile(String url) {
        try {
            URL fileURL = new URL(url);
            InputStream in = fileURL.openStream();
            // Closing the BufferedReader also closes the wrapped stream from openStream.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in))) {
                return bufferedReader.readLine();
            }
        } catch (MalformedURLException e) {
            Log.e("MOHID", "Invalid URL");
        } catch (IOException e) {
            Log.e("MOHID", "There was an IO exception");
        }
        return "Problem reading the file";
    }

    public int getSDKversion(){
        // Like getSDKVersionName, this reports this module's BuildConfig value, not the app's.
        return BuildConfig.VERSION_CODE;
    }
}
