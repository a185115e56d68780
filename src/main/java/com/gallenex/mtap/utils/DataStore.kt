package com.gallenex.mtap.utils

import com.gallenex.mymohid.mohiddataconnector.datamodel.CategoryInfo
import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel
import com.gallenex.mymohid.mohiddataconnector.datamodel.SalatInfo
import javax.inject.Singleton

/**
 * App-wide settings held as plain mutable vars in a process-wide object: any caller may read or
 * overwrite them, and values last only as long as the process.
 */
object DataStore {
    const val TAG = "[POS300]"               // Logging tag

    // Reader types.
    const val READERTYPE_MSR = 1                       // Card Reader Type MSR
    const val READERTYPE_WN_WP3S = 2                   // Card Reader Type WisePad 3S
    const val READERTYPE_STRIPE_WP3S = 3               // Card Reader Type Stripe WisePos 3S
    const val READERTYPE_WN_VP3300 = 4                 // Card Reader Type VP3300
    const val READERTYPE_FRTE_EMV = 5                 // Card Reader Type Forte EMV Dynaflex2
    const val READERTYPE_NFC = 6                       // Card Reader Type NFC Android device
    /**
     * Holds one of the READERTYPE_ codes, and starts at NFC (6) until something sets another.
     */
    var selectedReader = READERTYPE_NFC      // Selected reader
    var boot_received: Boolean = false    // Boot Completed Broadcast Receiver

    // Card reader connection and disconnection messages.
    const val WN_WP3S_CONNECTED = "WisePad3S Connected"            // String to inform that WP3S is now connected
    const val FRTE_EMV_CONNECTED = "DynaFlex2 Connected"           // String to inform that Dynaflex is now connected
    const val WN_WP3S_DISCONNECTED = "WisePad3S Disconnected"      // String to inform that WP3S is now disconnected
    const val FRTE_EMV_DISCONNECTED = "DynaFlex2 Disconnected"     // String to inform that Dynaflex is now disconnected
    var masjid_logo: String = ""    // Location Logo
    var locationId = ""    // Location Id

    // Configuration.
    var proInterface: Boolean = true         // Pro interface is on or off
    var currInuse = "$"        // Currency icon

    var mName = "MOHID" // masjid name
    var isEmailMandatory: Boolean = false // email mandatory
    var mShortName = "" // masjid short name
    var isFirstFriday: Boolean = true
    var isSecondFriday: Boolean = false
    var isThirdFriday: Boolean = false
    var proLatestVersionAvailable: Int = 0                         // PRO APK latest version
    var kioskLatestVersionAvailable: Int = 0                         // KIOSK APK latest version
    var qr_link: String = "" // location qr_link
    var qr_enabled = false
    var isAnonymousAllowed: Boolean = false
    var isMimbr_enabled = false
    var prCount: Int = 0

    // Variables specific to Stripe hardware.
    const val RESULT_STRIPE_UPGRADE = 99 // Result code for Stripe reader upgrade
    /**
     * DownloadManager shows a progress dialog for MANUAL and for type 3, and with type 3 installs
     * the APK itself; AUTO runs without a dialog.
     */
    const val UPDATE_TYPE_MANUAL = 1
    const val UPDATE_TYPE_AUTO = 2

    var extraFeePercentage = 0.0                     // Extra fee percentage
    var transactionFee = 0.0                         // Transaction fee
    var readerConnected = false              // Reader is connected or not.
    var tngCatId: String = ""
    var tngCatStr: String = ""
    var tngFixedAmount1: String = ""
    var tngFixedAmount2: String = ""
    var tngFixedAmount3: String = ""
    var isDonorSearchAllowed: Boolean = true

    // Variables specific to background app update
    var flashUrl = ""                                   // flash file url
    var sdkVersion: Int = 0                             // sdk version code
    var sdkVersionName: String = ""                     // sdk version name
    var fullVersionNumber: String = ""                     // Full version number

    // Data structure containing all required donation info.
    var data = MohidDataModel()      // The data object that will get most data
    /**
     * Null until filled in, so readers must check before use; the same applies to categoriesList.
     */
    var salatInfoList: ArrayList<SalatInfo>? = null        // Prayer times
    var stripeTokenAddress = ""                             // Address to use to get Stripe token
    var isTngDirectTransAllowed = true
    var RTL = false

    var btn1Widget = "6"
    var btn2Widget = "6"
    var kiosklayout: String = "3"

    var allowProLayout: Boolean = true
    var website: String = ""
    var categoriesList: ArrayList<CategoryInfo>? = null
    const val INTERFACETYPE_LEGACY = 1
    const val INTERFACETYPE_PRO = 2

    // Mapping of transaction types to their codes.
    val tktMap = mapOf("I" to 0, "F" to 1, "C" to 2, "T" to 3)

    /**
     * Gateway codes are strings, so they match only the exact text, e.g. "7" and not "07" or 7.
     */
    const val GATEWAYTYPE_FORTE = "3"
    const val GATEWAYTYPE_FORTE_EMV = "7"
    const val GATEWAYTYPE_PAYROC = "5"
    const val GATEWAYTYPE_STRIPE = "6"

    /**
     * Volatile makes an instance written inside the lock visible to threads reading outside it.
     */
    @Volatile
    private var instance: Singleton? = null

    // Lazily creates one shared Singleton annotation instance.
    fun getInstance(): Singleton {
        // Double-checked locking: the first null check skips the lock once set, the second stops
        // two threads that both saw null from creating two instances.
        return instance ?: synchronized(this) {
            instance ?: Singleton().also { instance = it }
        }
    }
}
