/*
 * Bridges the app and MohidDataConnector: requests such as registration, subscription, user
 * search, heartbeat, authentication and data updates go out through mohidLibrary, whose results
 * return through the IMohidPlus overrides and mostly pass on to delegate. Preferences supply the
 * kiosk key and offline flag, and a successful update writes into DataStore. The progress bar
 * given to autheticateMohid is kept for the later update callback to advance.
 */
package com.gallenex.mtap.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager

import com.gallenex.mymohid.mohiddataconnector.MohidDataConnector
import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV
import com.gallenex.mymohid.mohiddataconnector.datamodel.IMohidPlus
import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel
import com.google.firebase.ktx.Firebase
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.setCustomKeys
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class MohidManager(var delegate: IMohidController, var cont: Context) : IMohidPlus, CoroutineScope {
    private var nextIntent: Intent? = null


    companion object {
        /**
         * Thursday maps to the four-letter Thurs; the other days use three letters.
         */
        val daysMap = mapOf(
            "Monday" to "Mon",
            "Tuesday" to "Tue",
            "Wednesday" to "Wed",
            "Thursday" to "Thurs",
            "Friday" to "Fri",
            "Saturday" to "Sat",
            "Sunday" to "Sun"
        )

        /**
         * Held in the companion, so one value is shared by every MohidManager instance; it starts
         * at 0.
         */
        var transactionType: Int = 0
        /**
         * Sets FLAG_FULLSCREEN, on API 30 and later also hides status and navigation bars via the
         * insets controller, then applies legacy immersive flags on every API level.
         */
        fun hideSystemBars(window: Window) {
            window.decorView.systemUiVisibility = 8
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
            }

            // Replaces the earlier systemUiVisibility value; IMMERSIVE_STICKY lets a swipe reveal
            // the bars only briefly before they hide again.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private var hbTimer: CountDownTimer? = null
    /**
     * Built with this as its listener, so every result it produces comes back through the override
     * methods below.
     */
    private val mohidLibrary = MohidDataConnector(this, cont)
    private val myPref = PreferenceManager.getDefaultSharedPreferences(cont)
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    /**
     * Set by autheticateMohid and advanced to 60 when data arrives in OnMohidUpdataData; while
     * null, no progress is shown.
     */
    private var updateProgressBar: ProgressBar? = null
    private var updateType: Int = 1

    fun configureSwUpdateListener() {
        val db = Firebase.firestore
        val swVersion = db.collection("Settings").document("upgrade")
        // Fires on each change to the Settings/upgrade document; a listener error shows a toast
        // and stops handling that event.
        swVersion.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Toast.makeText(cont, "Upgrade Listener Failed", Toast.LENGTH_SHORT).show()
                return@addSnapshotListener
            }

            if (snapshot != null && snapshot.exists()) {
                val version = snapshot.get("latest_version") as Long

            } else {
                Log.d("Firestore", "Current data: null")
            }
        }
    }

    fun sendRegId(token: String) {
        val key = myPref.getString("kiosk_key", "")


        val mData = HashMap<String, String?>().apply {
            put("kiosk_key", key)
            put("reg_id", token)
        }

        mohidLibrary.mohidPostData(mData, MyMV.TRANSTYPE_REG_ID.code, MyMV.HTTP_TIMEOUT, 1)
    }

    fun checkLatestAvailableVersion(versionCode: Int) {
        mohidLibrary.checkLatestAvailableVersion(versionCode)

    }

    fun subscribeUser(mData: Map<String, String>) {
        mohidLibrary.mohidPostData(mData, MyMV.TRANSTYPE_SUBSCRIBE.code, MyMV.HTTP_TIMEOUT, 0)
    }

    public fun searchUser(mData: Map<String, String>) {
        mohidLibrary.mohidPostData(mData, MyMV.TRANSTYPE_USER_SEARCH.code, MyMV.USER_SEARCH_TIMEOUT, 0)
    }

    /**
     * Stores the progress bar before authenticating so that OnMohidUpdataData can advance it;
     * passing null disables that.
     */
    public fun autheticateMohid(key: String, updatePb: ProgressBar?) {
        updateProgressBar = updatePb
        mohidLibrary.authenticateUser(key, MyMV.AUTHENTICATE_TYPE_KIOSK)
    }

    fun updateInfo(
        key: String?,
        country: String?,
        state: String?,
        region: String?,
        masjid: String?,
        postfix: String?
    ) {
        val kiosk_key = myPref.getString("kiosk_key", "")
        val isOffline = myPref.getBoolean("offline", false)
        // When the offline preference is true no update is requested; an absent preference counts
        // as online because the default is false.
        if (!isOffline) {
            mohidLibrary.updateMohidData(
                key,
                country,
                state,
                region,
                masjid,
                MyMV.UPDATE_TYPE_ALL,
                postfix,
                MyMV.AUTHENTICATE_TYPE_MPM
            )
        }
    }

    fun getVersion(): String {
        val sdkVersion = DataStore.sdkVersion
        var versionName = ""
        try {
            // Appends the SDK version to the app's version name, so 2.1 and 7 give 2.1.7; if
            // either caught exception occurs, the empty initial value is returned.
            versionName = cont.packageManager.getPackageInfo(cont.packageName, 0).versionName + "." + sdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("FHD_DBG", "Version Code not available")
        } catch (n: NullPointerException) {
            Log.e("FHD_DBG", "Context is null")
        }
        return versionName
    }

    fun sendHeartBeat(mData: Map<String, String>) {
        mohidLibrary.mohidPostData(mData, MyMV.TRANSTYPE_HEARTBEAT.code, MyMV.HB_TIMEOUT, 0)
    }

    override fun OnMohidUserSearchResult(searchResult: String) {
        Log.d("MP_DBG", " SEARCH RESPONSE:" + searchResult)
        delegate.OnUserSearchResultMohid(searchResult)
    }

    override fun OnMohidSubscriptionResult(respType: String) {
        delegate.OnSubscribeResultMohid(respType)
    }

    /**
     * Only logs the result; unlike the other callbacks, nothing is passed to delegate.
     */
    override fun OnMohidVersionCheckResponse(updateAvailable: Boolean, url: String) {
        Log.d("FHD_DBG", "UPDATE AVAILABLE:" + updateAvailable + " [" + url + "]")
    }

    override fun OnMohidNetworkConnectionError(errorCode: Int, message: String?, tag: String) {
        delegate.OnNetworkErrorMohid(errorCode, message, tag)
    }

    override fun OnMohidHeartbeatResult(respType: String) {
        delegate.OnHearbeatResponseMohid(respType)
    }

    override fun OnMohidUpdataData(dataModel: MohidDataModel?, status: Int) {
        // Progress (when a bar was stored) and the Crashlytics keys are set on every call,
        // whatever the status; null kiosk fields are recorded as NO KEY or NO LABEL.
        updateProgressBar?.setProgress(60)
        Firebase.crashlytics.setCustomKeys {
            key("KIOSK Key", dataModel?.kioskDetails?.kiosk_key?: "NO KEY")
            key("KIOSK Label", dataModel?.kioskDetails?.kiosk_label?: "NO LABEL")
        }
        // DataStore and the delegate are updated only for a non-null model with status 1, so any
        // other status leaves the previous values in place.
        if (dataModel != null && status == 1) {
            DataStore.mName = dataModel.name
            DataStore.extraFeePercentage = dataModel.extraFeePercentage
            delegate.OnUpdateDataMohid(dataModel)
        }

    }

    override fun OnMohidInstallAPK() {
        // Install permission is checked through the delegate before the file is looked up in the
        // app's external DCIM folder.
        delegate.checkInstallPermissions()
        val exStoragePath = cont.getExternalFilesDir(Environment.DIRECTORY_DCIM)  //FileExternal directory
        val fileLocation = "$exStoragePath/appupdate.apk"
        val file = File(fileLocation)
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(
                uriFromFile(cont, file),
                "application/vnd.android.package-archive"
            )
            // Needed because cont may be a non-Activity context, which can only start activities
            // in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            try {
                cont.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        } else {

            // When no downloaded APK is present the user only sees a toast and nothing is
            // launched.
            Toast.makeText(cont, "installing", Toast.LENGTH_LONG).show()
        }
    }

    fun uriFromFile(context: Context?, file: File?): Uri {
        // getUriForFile throws unless a FileProvider with this authority is declared; null
        // arguments fail at the non-null assertions.
        return FileProvider.getUriForFile(context!!, "com.gallenex.mtap.provider", file!!)
    }

    /**
     * Subscribes to the all_mtaps messaging topic; an exception thrown while starting the request
     * is caught and ignored.
     */
    private fun subscribeMtapTopic() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("all_mtaps")
                .addOnCompleteListener { task ->
                    task.isSuccessful
                }
        } catch (e: Exception) {
            // subscription failures are ignored
        }
    }
}
