/*
 * Shared constants for the app: prayer slot indices, transaction type codes and tags, source and
 * method codes, timeouts, and status and update codes. There are also two static helpers. isText
 * reports whether a prayer-time string fails to parse as a 12-hour clock time. loadRawData reads
 * four bundled raw JSON resources into a list of objects. The only mutable state is the static
 * HOME_ACTIVITY_DESTROYED flag, which any code that reads it sees.
 */
package com.gallenex.mymohid.mohiddataconnector.Utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMV {
    /**
     * The five daily prayers take slots 0 to 4; the Friday title and time pairs then fill 5 to 10,
     * and the extra salat slots 11 to 13.
     */
    public static final int FAJAR = 0;
    public static final int ZUHR = 1;
    public static final int ASR = 2;
    public static final int MAGHRIB = 3;
    public static final int ISHA = 4;

    public static final int OTHER_SALAT_1 = 11;
    public static final int OTHER_SALAT_2 = 12;
    public static final int OTHER_SALAT_3 = 13;

    public static final int FRIDAY_1_TITLE = 5;
    public static final int FRIDAY_1_TIME = 6;

    public static final int FRIDAY_2_TITLE = 7;
    public static final int FRIDAY_2_TIME = 8;

    public static final int FRIDAY_3_TITLE = 9;
    public static final int FRIDAY_3_TIME = 10;

    /**
     * One more than the highest slot index (OTHER_SALAT_3 = 13), so an array of this size holds
     * every slot from FAJAR to OTHER_SALAT_3.
     */
    public static final int SALAT_COUNT = 14;
    public static final int ANNOUNCEMENT_LIMIT = 10;

    public static final int HTTP_TIMEOUT = 15000;
    public static final int HB_TIMEOUT = 10000;
    public static final int USER_SEARCH_TIMEOUT = 7000;


    public static final int SINGLE_PAYMENT = 1;
    public static final int MULTIPLE_PAYMENT = 2;
    public static final int LIFETIME_PAYMENT = 3;
    /**
     * Transaction type codes run without gaps from 0x01 to 0x11, so the next free code is 0x12.
     */
    public static final char TRANSTYPE_SINGLE_DONATION = 0x01;
    public static final char TRANSTYPE_REC_DONATION = 0x02;
    public static final char TRANSTYPE_FR_TICKET = 0x03;
    public static final char TRANSTYPE_SINGLE_PROG = 0x04;
    public static final char TRANSTYPE_REC_PROG = 0x05;
    public static final char TRANSTYPE_SUBSCRIBE = 0x06;
    public static final char TRANSTYPE_REG_ID = 0x07;
    public static final char TRANSTYPE_PAYMENT = 0x08;
    public static final char TRANSTYPE_HEARTBEAT = 0x09;
    public static final char TRANSTYPE_USER_SEARCH = 0x0A;
    public static final char TRANSTYPE_TNG = 0x0B;
    public static final char TRANSTYPE_RECEIPT = 0x0C;
    public static final char TRANSTYPE_SINGLE_FR_DONATION = 0x0D;
    public static final char TRANSTYPE_REC_FR_DONATION = 0x0E;
    public static final char TRANSTYPE_STRIPE_CONN_TOKEN = 0x0F;
    public static final char TRANSTYPE_UPDATE_DONOR = 0x10;
    public static final char TRANSTYPE_DEVICE_UPDATE = 0x11;
    /**
     * The tag strings follow no single pattern: some equal the constant's name, others add a _TAG
     * suffix. Compare against the constant rather than a typed literal.
     */
    public static final String TRANSTYPE_FR_TICKET_TAG = "TRANSTYPE_FR_TICKET";
    public static final String TRANSTYPE_RECEIPT_TAG = "TRANSTYPE_RECEIPT_TAG";
    public static final String TRANSTYPE_PROG_TAG = "TRANSTYPE_PROG";
    public static final String TRANSTYPE_SUBSCRIBE_TAG = "TRANSTYPE_SUBSCRIBE";
    public static final String TRANSTYPE_REG_ID_TAG = "TRANSTYPE_REG_ID";
    public static final String TRANSTYPE_HEARTBEAT_TAG = "TRANSTYPE_HEARTBEAT";
    public static final String TRANSTYPE_USER_SEARCH_TAG = "TRANSTYPE_USER_SEARCH";
    public static final String TRANSTYPE_STRIPE_CONNTOKEN_TAG = "TRANSTYPE_STRIPE_CONNTOKEN_TAG";
    public static final String TRANSTYPE_UPDATE_DONOR_TAG = "TRANSTYPE_UPDATE_DONOR_TAG";
    public static final String TRANSTYPE_DEVICE_UPDATE_TAG = "TRANSTYPE_DEVICE_UPDATE_TAG";
    public static final String REQTYPE_GET_PR_TAG = "REQTYPE_GET_PR";
    public static final String REQTYPE_GET_CATEGORIES_TAG = "REQTYPE_GET_CATEGORIES";
    public static final String REQTYPE_GET_FR_TAG = "REQTYPE_GET_FR";

    public static final String REQTYPE_GET_YEARLY_SALAT = "REQTYPE_GET_YEARLY_SALAT";
    public static final String REQTYPE_GET_UK_ADDRESS = "REQTYPE_GET_UK_ADDRESS";
    public static final String REQTYPE_AUTHENTICATE = "REQTYPE_AUTHENTICATE";
    public static final String MOHID_TRANSACTION_TAG = "MOHID_TRANSACTION";

    /**
     * Source codes share values with transaction types (0x04 is both TRANS_SOURCE_KIOSK and
     * TRANSTYPE_SINGLE_PROG), so a code's meaning depends on which field carries it.
     */
    public static final char TRANS_SOURCE_KIOSK = 0x04;
    public static final char TRANS_SOURCE_APP = 0x05;
    public static final char TRANS_SOURCE_FRMOBILE = 0x06;
    public static final char TRANS_SOURCE_MPM = 0x07;
    public static final char TRANS_SOURCE_MTAP = 0x08;

    public static final int TRANS_METHOD_MANUAL = 1;
    public static final int TRANS_METHOD_MSR = 2;
    public static final int TRANS_METHOD_ICC = 3;
    public static final int TRANS_METHOD_RF = 4;

    public static final int AUTHENTICATE_TYPE_KIOSK = 1;
    public static final int AUTHENTICATE_TYPE_MPM = 2;
    public static final int AUTHENTICATE_TYPE_MOHID_FR = 3;
    public static final int AUTHENTICATE_TYPE_MPM_APP = 4;

    public static final int AUTHENTICATE_SUCCESS = 1;
    public static final int AUTHENTICATE_FAIL = 2;

    public static final int CARD_TYPE_FR = 1;
    public static final int CARD_TYPE_PR = 2;

    public static final int FG_TYPE_DONATION = 1;
    public static final int FG_TYPE_FR_DONATION = 2;
    public static final int FG_TYPE_FR_TICKET = 3;
    public static final int FG_TYPE_PR_FEE = 4;

    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final int NOTIFICATION_ID = 1001;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 1011;

    // global topic to receive app wide push notifications
    public static final String TOPIC_GLOBAL = "global";

    public static final String SHARED_PREF = "ah_firebase";
    public static final int MY_SCAN_REQUEST_CODE = 1; // arbitrary int
    public static final int REQUEST_CODE_BRAINTREE = 2; // arbitrary int


    /**
     * A boxed, non-final static, so any code in the process can read or change it.
     */
    public static Boolean HOME_ACTIVITY_DESTROYED = false;

    public static final int ALARM_TYPE_MUTE = 1;
    public static final int ALARM_TYPE_ALERT = 2;
    public static final int ALARM_TYPE_PR_EXPIRY = 3;
    public static final int ALARM_TYPE_ADHAN_UPDATE = 4;

    public static final int KEY_LENGTH_US = 10;
    public static final int KEY_LENGTH_US_SB = 11;
    public static final int KEY_LENGTH_OTHER = 12;
    public static final int KEY_LENGTH_OTHER_SB = 13;
    public static final int KEY_LENGTH_DEENTEKSOLUTIONS_SB = 14;
    public static final int KEY_LENGTH_MOHIDSANDBOX_SB = 15;

    /**
     * Codes 1 to 5 have matching UPDATE_ strings below; codes 6 to 8 have no string counterpart.
     */
    public static final int DATA_UPDATE_SUCCESS = 1;
    public static final int DATA_UPDATE_FAILURE = 2;
    public static final int DATA_UPDATE_FAILURE_EMPTY = 3;
    public static final int DATA_UPDATE_FAILURE_TIMEOUT = 4;
    public static final int DATA_UPDATE_FAILURE_INCOMPLETE = 5;
    public static final int DATA_UPDATE_FAILURE_INVALID = 6;
    public static final int DATA_UPDATE_FAILURE_INVALID_ADDRESS = 7;
    public static final int DATA_UPDATE_FAILURE_NO_CONNECTION = 8;
    public static final String UPDATE_SUCCESS = "UPDATE_SUCCESS";
    public static final String UPDATE_FAILURE = "UPDATE_FAILURE";
    public static final String UPDATE_FAILURE_EMPTY = "UPDATE_FAILURE_EMPTY";
    public static final String UPDATE_FAILURE_TIMEOUT = "UPDATE_FAILURE_TIMEOUT";
    public static final String UPDATE_FAILURE_INCOMPLETE = "UPDATE_FAILURE_INCOMPLETE";

    /**
     * These are plain codes, not ordered or bit flags by position: ALL is 3 while PR is 4. Compare
     * with == rather than ranges.
     */
    public final static int UPDATE_TYPE_ANNOUNCEMENT = 1;
    public final static int UPDATE_TYPE_FR = 2;
    public final static int UPDATE_TYPE_PR = 4;
    public final static int UPDATE_TYPE_ALL = 3;
    public final static int UPDATE_TYPE_CAT = 5;

    /**
     * Numbering continues after UPDATE_TYPE_CAT (5), so no fetch type equals any update type.
     */
    public static final int FETCH_TYPE_DEMO = 6;
    public static final int FETCH_TYPE_SUBSCRIBE = 7;


    /**
     * Returns true when prayerTime cannot be parsed as "hh:mm aa" and false when it can. For
     * example, "05:30 PM" gives false and "Sunrise" gives true. A null argument makes parse throw
     * NullPointerException, which is not caught here.
     */
    public static Boolean isText(String prayerTime) {


        // The AM/PM markers come from the device's default locale, so a time written with other
        // markers fails to parse and is reported as text.
        SimpleDateFormat parser = new SimpleDateFormat("hh:mm aa");

        try {
            Date date = parser.parse(prayerTime);
            date.getTime();

            date.getHours();
            date.getMinutes();

            // Reaching here means a leading time was found. parse ignores trailing characters, so
            // "05:30 PM extra" also counts as a time.
            return false;

        } catch (ParseException e) {
            Log.d("MMHD", "Time is not formated !!!!");
            return true;
        }
    }

    /**
     * Reading data from the file from RAW folder
     * Text format - JSON
     */
    public static ArrayList<JSONObject> loadRawData(Context context) throws IOException {

        // The list comes back in this order only when every resource parses. A skipped entry
        // shifts the later ones down, so callers cannot rely on fixed indices.
        String[] uriList = new String[]{"get_categories", "get_ticket_details",
                "get_programs_details", "get_masajid"};
        ArrayList<JSONObject> dataList = new ArrayList<>();

        for (String uri : uriList) {

            // getIdentifier returns 0 when no raw resource has this name. openRawResource then
            // throws Resources.NotFoundException, which is not caught and ends the whole method.
            int rawResource = context.getResources().getIdentifier(uri,
                    "raw", context.getPackageName());

            InputStream is = context.getResources().openRawResource(rawResource);
            Writer writer = new StringWriter();
            // The loop copies the stream in chunks of up to 1024 characters until read returns -1,
            // so the writer ends up holding the complete file text.
            char[] buffer = new char[1024];
            try {
                // Decodes the bytes as UTF-8 whatever the platform default is.
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                // The whole file must be one JSON object. A top-level array or bad syntax throws
                // JSONException, which is logged, and that resource is left out. The list can
                // therefore hold anywhere from zero to four entries.
                dataList.add(new JSONObject(writer.toString()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closes the raw stream whether or not reading and parsing succeeded. An
                // IOException from close leaves the method, which is why it declares IOException.
                is.close();
            }
        }
        return dataList;
    }
}
