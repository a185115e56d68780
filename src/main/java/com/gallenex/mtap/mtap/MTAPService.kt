/*
 * Runs card-reader taps as a bound, sticky Android service, from device discovery through to a
 * posted payment. CoreAPI.getDeviceList calls back OnDeviceList, which connects registered readers
 * through one cached MTAPForteEmvController per device name. OnForteDeviceConnected then arms the
 * reader with waitForTap, and a card read flows through processForteData and sendTransaction to
 * MohidDataConnector. OnMohidTransactionResult re-arms the reader for the next tap. The companion
 * maps are shared state that the UI and other classes read. Each state change is also pushed to
 * the UI as an "mtap-refresh" local broadcast and written to the device's Firestore document in
 * "mtap". connectMTapDevice must run once before any transaction is started, because it is the
 * only place that fills fortePaymentMethods.
 */
package com.gallenex.mtap.mtap

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.gallenex.mtap.HomeActivity
import com.gallenex.mtap.utils.DataStore
import com.gallenex.mtap.utils.IMohidPaymentInterface
import com.gallenex.mymohid.mohiddataconnector.MohidDataConnector
import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV
import com.gallenex.mymohid.mohiddataconnector.datamodel.IMohidPlus
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.syvivia.mobile.android.mtusdk.ConnectionType
import com.syvivia.mobile.android.mtusdk.CoreAPI
import com.syvivia.mobile.android.mtusdk.DeviceType
import com.syvivia.mobile.android.mtusdk.IDevice
import com.syvivia.mobile.android.mtusdk.IDeviceListCallback
import com.syvivia.mobile.android.mtusdk.PaymentMethod
import com.syvivia.mobile.android.mtusdk.Transaction
import com.syvivia.mobile.android.mtusdk.TransactionBuilder
import com.syvivia.mobile.android.mtusdk.VASMode
import com.syvivia.mobile.android.mtusdk.VASProtocol

import java.util.Calendar

import kotlin.coroutines.CoroutineContext
import kotlin.text.hexToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Receives the controller callbacks (OnForte*, OnMtapForte*), the connector's result and
 * network-error callbacks, and the SDK's device-list callback, all on this one instance.
 * Coroutines started with launch run on the main dispatcher.
 */
class MTAPService : Service(), IMohidPaymentInterface,
    IMohidPlus , CoroutineScope, IDeviceListCallback {

    /**
     * Returned from every bind; clients call getService on it to reach this instance directly.
     */
    private val binder: LocalMTapBinder = LocalMTapBinder()
    /**
     * Created in onCreate with this service as its result callback; sendTransaction dereferences
     * it with !!.
     */
    private var mohidConnector: MohidDataConnector? = null

    /*SERVICE MESSAGE TYPES*/
    companion object {

        /**
         * While true, waitForTap does nothing. Readers then stay idle until
         * handleCheckoutModeTransaction starts a charge, and sendTransaction and the success sound
         * switch to their checkout variants.
         */
        var isCheckoutMode: Boolean = false
        /**
         * Sent as the "type" extra of every "mtap-refresh" broadcast.
         */
        const val SERVICE_MESSAGE_REFRESH: Int = 1
        const val SERVICE_MESSAGE_PROCESSING_START: Int = 2
        const val SERVICE_MESSAGE_TRANS_SUCCESS: Int = 3
        const val SERVICE_MESSAGE_TRANS_FAILURE: Int = 4
        const val SERVICE_MESSAGE_NW_ERROR: Int = 5
        const val SERVICE_MESSAGE_DISCOVER_CONNECT: Int = 6
        const val SERVICE_MESSAGE_DEVICE_UPDATE: Int = 7
        const val SERVICE_MESSAGE_TRANS_SUCCESS_QR: Int = 8

        /* Sounds */
        const val MTAP_SOUND_LEVEL_2000: Int = 1
        const val MTAP_SOUND_LEVEL_2500: Int = 2
        const val MTAP_SOUND_LEVEL_3000: Int = 3
        const val MTAP_SOUND_LEVEL_4000: Int = 4
        /**
         * playSound maps each of these five codes to one fixed command string; any other value
         * sends a SoundData whose soundLevel playSound has not set.
         */
        const val MTAP_SOUND_LEVEL_DEFAULT: Int = 5



        /* SERVICE STATE VALUES*/
        const val MTAP_STATE_DISCOVER: Int = 1
        /**
         * Stored in serviceState. Only MTAP_STATE_DISCOVER makes OnDeviceList connect the readers
         * it finds; MTAP_STATE_REFRESH only lists them.
         */
        const val MTAP_STATE_REFRESH: Int = 2

        /**
         * Rebuilt by each OnDeviceList: first the registered readers not yet connected, then every
         * connected reader.
         */
        var discoveredDevices = ArrayList<IDevice>()
        /**
         * Keyed by device name. A reader is added on connect and removed on disconnect or reset.
         * The checkout methods act on its first value.
         */
        var connectedDevicesHashMap: HashMap<String, IDevice> = HashMap<String, IDevice>()
        /**
         * Only readers named here are charged, counted on disconnect, or given reset alarms and
         * Firestore status.
         */
        var registeredDevicesHashMap: HashMap<String, MTAPDevice> = HashMap<String, MTAPDevice>()
        /**
         * One controller per device name, created lazily by whichever method first needs it. Each
         * one gets this service as both context and delegate, so its callbacks come back here.
         */
        var mtapEmvControllerHashMap: HashMap<String, MTAPForteEmvController> = HashMap<String, MTAPForteEmvController>()
        /**
         * Name of the reader whose card was read last. OnMohidTransactionResult uses it to find
         * the reader to re-arm.
         */
        var tempDeviceName = ""
        /**
         * Set in sendTransaction and cleared on every transaction result.
         */
        var amountCharged = ""
        /**
         * Copied into every Firestore write as hub_dev_id.
         */
        var hubDeviceId = ""
    }

    /**
     * Assigned only in connectMTapDevice. Reading it before any connect on this instance throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fortePaymentMethods: MutableList<PaymentMethod>
    /**
     * Set in sendTransaction just before posting, so the network-error callback knows which reader
     * to re-arm.
     */
    private lateinit var currentDevice: IDevice
    /**
     * cardType, ksn, sreData and deviceSn hold the last parsed card read and are cleared at the
     * start of every parse.
     */
    private var cardType: String = ""
    private var ksn: String = ""
    private var sreData: String = ""
    private var deviceSn: String = ""
    /**
     * Parent of every coroutine this service launches.
     */
    private var job = Job()
    /**
     * One-shot QR value: refreshHomeViewModel attaches it only to a QR success message and clears
     * it after every broadcast.
     */
    private var tsu: String = ""
    /**
     * Written by handleCheckoutModeTransaction and charged by sendTransaction while checkout mode
     * is on.
     */
    private var checkoutAmount: String = "0.0"
    private var serviceState : Int = MTAP_STATE_DISCOVER

    /**
     * Set when a failure message arrives; the next "WELCOME" message clears it and re-arms the
     * reader once.
     */
    private var transactionError = false
    /**
     * Firestore listener registrations keyed by device serial, so each document keeps one live
     * listener.
     */
    private val mtapListeners = HashMap<String, ListenerRegistration>()


    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()

        // Passes this service as the callback, so transaction results and network errors arrive in
        // the On* methods below.
        mohidConnector = MohidDataConnector(this, this.baseContext)
        log("[mTAP] BackgroundTaskService is ready!")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("[mTAP] BackgroundTaskService says goodbye!")
    }

    fun log(str: String) {
        Log.d("FHD_DBG", "log: $str")

    }

    /**
     * Uses the cached controller, or creates and caches one, then asks it to disconnect with
     * false.
     */
    fun disconnectMTapDevice(device: IDevice) {
        lateinit var forteEmvController: MTAPForteEmvController

        // Controllers are cached per device name, so one made here gets the context and delegate
        // that connect would give it.
        if (!mtapEmvControllerHashMap.containsKey(device.getDeviceInfo().name)) {

            forteEmvController =  MTAPForteEmvController(device)
            forteEmvController.setContext(this)
            forteEmvController.setDelegate(this)
            mtapEmvControllerHashMap.put(device.deviceInfo.name, forteEmvController)
        } else {

            forteEmvController = mtapEmvControllerHashMap.get(device.deviceInfo.name)!!
        }

        forteEmvController.disconnectDevice(false)
    }

    /**
     * Rebuilds the shared payment-method list on every call. Every reader uses the list from the
     * most recent connect.
     */
    fun connectMTapDevice(device: IDevice) {
        fortePaymentMethods =
            TransactionBuilder.GetPaymentMethods(
                false,
                false,
                true,
                false
            )

        // Pairs with the appleVASMode and appleVASProtocol settings that waitForTap and
        // handleCheckoutModeTransaction put on each Transaction.
        fortePaymentMethods.add(PaymentMethod.AppleVAS)

        log("[mTAP] BackgroundTaskService is Connecting to mTAP device")

        lateinit var forteEmvController: MTAPForteEmvController

        if (!mtapEmvControllerHashMap.containsKey(device.getDeviceInfo().name)) {

            forteEmvController =  MTAPForteEmvController(device)
            forteEmvController.setContext(this)
            forteEmvController.setDelegate(this)
            mtapEmvControllerHashMap.put(device.deviceInfo.name, forteEmvController)
        } else {

            forteEmvController = mtapEmvControllerHashMap.get(device.deviceInfo.name)!!
        }

        forteEmvController.connectDevice()
    }

    /**
     * Records the reader as connected and resets disconnectionCounter, so the next drop notifies
     * again. It then refreshes the UI, plays a tone and arms the reader. Reset alarms are set once
     * per registered reader, and the status is written to Firestore.
     */
    override fun OnForteDeviceConnected(device: IDevice) {
        device.deviceInfo?.name?.let {
            connectedDevicesHashMap.put(it, device)
            val mdev = registeredDevicesHashMap.get(device.deviceInfo.name)
            mdev?.deviceObject = device
            mdev?.connected=true
            mdev?.disconnectionCounter = 0
        }

        refreshHomeViewModel(SERVICE_MESSAGE_REFRESH)

        playSound(device, MTAP_SOUND_LEVEL_4000)

        // This must come after connectMTapDevice has filled fortePaymentMethods. In checkout mode
        // it leaves the reader idle.
        waitForTap(device)

        val mdev = registeredDevicesHashMap.get(device.deviceInfo.name)

        // Only a registered reader with resetAlarmSet false gets alarms. An unregistered one
        // yields null, which is not equal to false.
        if( mdev?.resetAlarmSet == false) {
            setFrteResetAlarms(device)
        }

        // launch only defers the write to the main dispatcher; updateFirestoreField itself is not
        // suspending.
        launch {
            updateFirestoreField("status", "connected", device.deviceInfo.name)
        }

    }

    /**
     * Chooses a fixed command string by tune code and sends it through the reader's deviceControl.
     * Connecting uses 4000, disconnecting 2000, success 2500 or 4000, and failure DEFAULT.
     */
    private fun playSound(device : IDevice, tune: Int) {

        val soundData = SoundData()
        if (tune == MTAP_SOUND_LEVEL_2500) {
            soundData.soundLevel = "AA0081040103180584181805811409C404B009C404B009C404B009C404B009C404B0";
        } else if (tune == MTAP_SOUND_LEVEL_3000) {
            soundData.soundLevel = "AA008104010318058418180581140BB8FFFF0BB8FFFF0BB8FFFF0BB8FFFF0BB8FFFF";
        } else if (tune == MTAP_SOUND_LEVEL_4000) {
            soundData.soundLevel = "AA008104010318058408180581040FA003E8"; // 4000 , 1000
        } else if (tune == MTAP_SOUND_LEVEL_2000 ) {
            soundData.soundLevel = "AA0081040103180584181805811403E8FFFF07D0FFFF07D0FFFF07D0FFFF07D0FFFF"; // 1000 , 2000
        }else if (tune == MTAP_SOUND_LEVEL_DEFAULT ) {
            // DEFAULT
            soundData.soundLevel = "AA0081040103180584181805811400C801F4019001F4025801F4019001F400C801F4";
        }
        device.deviceControl.send(soundData)
    }

    /**
     * Marks the reader disconnected and refreshes the UI. Drops are counted only while the
     * controller is not frteEmvResetting. The disconnect tone, optional reconnect and status write
     * run for every drop.
     */
    override fun OnForteDeviceDisconnected(device: IDevice, reconnect: Boolean) {
        device.getDeviceInfo()?.name?.let { devname ->
            val mTapDevice:  MTAPDevice? = registeredDevicesHashMap.get(devname)
            mTapDevice?.connected = false

            connectedDevicesHashMap.remove(devname);

            refreshHomeViewModel(SERVICE_MESSAGE_REFRESH)

            val mTapController: MTAPForteEmvController?  = mtapEmvControllerHashMap.get(devname)
            if (mTapController != null && mTapController.frteEmvResetting == false) {

                if (mTapDevice != null) {
                    mTapDevice.disconnectionCounter = mTapDevice.disconnectionCounter + 1
                }


                if (mTapDevice != null) {
                    // Only the first drop after a connect notifies. A drop gives counter 1, which
                    // shows the toast, sends the broadcast and sets the push flag; a second drop
                    // before a connect gives 2 and stays silent.
                    if ( mTapDevice.disconnectionCounter == 1 ) {

                        Log.d("FHD_DBG", "DISCONNECTED NOTIFY ADMIN")
                        // Posts to the main looper so the Toast can be shown whatever thread
                        // delivered this callback.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                applicationContext,
                                "[${devname}] DISCONNECTED", Toast.LENGTH_SHORT
                            ).show()
                        }

                        // The device name is what is sent as the device_sn extra.
                        sendDeviceUpdate(devname)

                        launch {
                            updateFirestoreField("send_push_notification", "Y", devname)
                        }

                    }
                }


            }
        }

        playSound(device, MTAP_SOUND_LEVEL_2000)
        if (reconnect) {
            launch {
                // Waits 12 seconds without blocking the main thread, then reconnects, which also
                // rebuilds the payment-method list.
                delay(12000)
                connectMTapDevice(device)
            }
        }

        launch {

            updateFirestoreField("status", "disconnected", device.getDeviceInfo().name)
        }

    }

    /**
     * Drops the reader from the connected map only; the registered entry's connected flag is left
     * unchanged.
     */
    override fun OnForteDeviceReset(device: IDevice) {

        device.deviceInfo?.name?.let {
            connectedDevicesHashMap.remove(it)
        }

        refreshHomeViewModel(SERVICE_MESSAGE_REFRESH)
    }

    /**
     * Schedules two daily alarms for this reader, at 02:00 and 05:00, each sending dev_name to
     * MTAPEMVResetAlarmReceiver. resetAlarmSet becomes true only if both are set without an
     * exception. An exception is swallowed and leaves the flag false, so the next connect tries
     * again.
     */
    fun setFrteResetAlarms(device: IDevice) {
        // The millisecond clock cut to Int gives calls made at different milliseconds different
        // codes, so alarms for other readers are not overwritten.
        val requestCode1 = System.currentTimeMillis().toInt()
        // distinct request code so the second alarm does not replace the first
        val requestCode2 = requestCode1 + 1

        try {

            // The indexed assignment calls Calendar.set(year, month, day, hour, minute, second);
            // the millisecond field keeps its current value.
            val calendar = Calendar.getInstance()
            // Sets today's date at 02:00:00 and then 05:00:00; setAlarm moves a time that has
            // passed to the next day.
            calendar[
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH],
                    2,
                    0
            ] = 0

            val at2 = calendar.timeInMillis
            setAlarm(at2, requestCode1,device.getDeviceInfo().getName())

            calendar[
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH],
            5,
            0
            ] = 0
            val at5 = calendar.timeInMillis
            setAlarm(at5, requestCode2, device.getDeviceInfo().getName())

            registeredDevicesHashMap
                    .get(device.deviceInfo.name)
                    ?.resetAlarmSet = true
        } catch (_: Exception) {
        }
    }

    /**
     * The PendingIntent is identified by id, so a later call with the same id replaces this alarm.
     * For example, at 10:00 the 02:00 and 05:00 targets have both passed, so they start the next
     * day. RTC alarms do not wake a sleeping device.
     */
    private fun setAlarm(timeInMillis: Long, id: Int, devName: String) {
        val manager = getSystemService(ALARM_SERVICE) as AlarmManager
        val alarmIntent =
            PendingIntent.getBroadcast(
                this,
                id, Intent(this, MTAPEMVResetAlarmReceiver::class.java).apply {
                    putExtra("dev_name", devName)
                },
                PendingIntent.FLAG_MUTABLE
            )

        val start = if (timeInMillis < System.currentTimeMillis()) timeInMillis + AlarmManager.INTERVAL_DAY else timeInMillis
        manager.setRepeating(AlarmManager.RTC, start, AlarmManager.INTERVAL_DAY, alarmIntent)
    }

    /**
     * Always broadcasts on "mtap-refresh", adding tsu_link only for the QR success message.
     * Clearing tsu afterwards means a link is sent at most once.
     */
    private fun refreshHomeViewModel(serviceMsg: Int) {
        val intent: Intent = Intent("mtap-refresh");
        intent.putExtra("type", serviceMsg)

        if(serviceMsg == SERVICE_MESSAGE_TRANS_SUCCESS_QR) {
            intent.putExtra("tsu_link", tsu)
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        tsu = ""
    }

    /**
     * Same action as refreshHomeViewModel, with the value passed here carried as device_sn.
     */
    private fun sendDeviceUpdate(device_sn: String) {

        val intent: Intent = Intent("mtap-refresh");
        intent.putExtra("type", SERVICE_MESSAGE_DEVICE_UPDATE)
        intent.putExtra("device_sn", device_sn)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Outside checkout mode, arms the reader for a fixed-amount tap. The amount is the registered
     * reader's fixedAmount, or "10" when the reader is unregistered or the amount is null. The
     * reader's controller is reused or created and put in NFC read-only mode before the
     * transaction starts.
     */
    private fun waitForTap(device: IDevice) {

        if(!isCheckoutMode) {

            var trans_amount = "10";

            if (registeredDevicesHashMap.containsKey(device.deviceInfo.name)) {
                trans_amount =
                    registeredDevicesHashMap.get(device.deviceInfo.name)?.fixedAmount ?: "10"
            }

            val forteTransaction =
                Transaction(
                    0,
                    fortePaymentMethods,
                    trans_amount,
                    "",
                    true,
                    true,
                    0)

            // The same currency code and VAS settings are set in handleCheckoutModeTransaction;
            // keep both in step.
            forteTransaction.setCurrencyCode(byteArrayOf(0x08, 0x40.toByte()))
            forteTransaction.appleVASMode = VASMode.Single
            forteTransaction.appleVASProtocol = VASProtocol.Full
            forteTransaction.isDisplayAmountForQuickChip = false

            lateinit var forteEmvController: MTAPForteEmvController

            if (mtapEmvControllerHashMap.containsKey(device.getDeviceInfo().name)) {

                forteEmvController = mtapEmvControllerHashMap.get(device.deviceInfo.name)!!
            } else {

                forteEmvController =  MTAPForteEmvController(device)
                forteEmvController.setContext(this)
                forteEmvController.setDelegate(this)
                mtapEmvControllerHashMap.put(device.deviceInfo.name, forteEmvController)
            }


            forteEmvController.mNFCReadOnlyMode = true

            forteEmvController.startTransaction(forteTransaction, false, true)
        }
    }

    override fun OnMtapForteCardRead(data: String, device: IDevice) {
        Log.d("FHD_DBG", "[mTAP] FORTE TAP DATA : ${data}")
        processForteData(data, device)
    }

    /**
     * Scans the hex string for three tags, using the first occurrence of each. DFDF52 and DFDF56
     * are followed by a one-byte length: "DFDF5203ABCDEF" gives 3 bytes, so the value is "ABCDEF".
     * For DFDF59 it skips two characters and reads a four-character length: a length of "0010" is
     * 16 bytes, or 32 characters. Short data makes substring throw, and non-hex length text makes
     * hexToInt throw.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun processForteData(data: String, device: IDevice){
        // A tag missing from the data is posted empty, not as the previous card's value.
        cardType = ""
        ksn = ""
        sreData = ""
        deviceSn = ""
        var cardTypeTag = "DFDF52"
        var ksnTag = "DFDF56"
        var sreTag = "DFDF59"

        var cardTypeIdx = data.indexOf(cardTypeTag)
        var ksnIdx = data.indexOf(ksnTag)
        var sreIdx  = data.indexOf(sreTag)

        var len = 0

        if ( cardTypeIdx != -1 ) {
            len = data.substring(cardTypeIdx+6, cardTypeIdx+8).hexToInt().times(2)
            cardType = data.substring(cardTypeIdx+8, cardTypeIdx+8+len )
            Log.d("FHD_DBG", "CARD TYPE:${cardType}")
        }

        if(ksnIdx != -1) {
            len = data.substring(ksnIdx+6, ksnIdx+8).hexToInt().times(2)
            ksn = data.substring(ksnIdx+8, ksnIdx+8+len )
            // Characters 7 through 13 of the KSN, so the KSN must be at least 14 characters long.
            deviceSn = ksn.substring(7, 14)
            Log.d("FHD_DBG", "KSN:${ksn}")
        }

        if(sreIdx != -1) {
            len = data.substring(sreIdx+8, sreIdx+12).hexToInt().times(2)
            sreData = data.substring(sreIdx+12, sreIdx+12+len )
            Log.d("FHD_DBG", "SRE:${sreData}")
        }

        // Recorded before posting so the result callback can find this reader to re-arm.
        tempDeviceName = device.getDeviceInfo().name;
        sendTransaction(device)
    }

    /**
     * Matches by case-sensitive substring: "FAILED" and "Failed" count as failures, "failed" does
     * not. A "WELCOME" after a failure re-arms the reader; one with no failure before it is
     * ignored.
     */
    override fun OnMtapForteMessage(message: String, device: IDevice) {

        if(message.contains("FAILED")
            || message.contains("Failed")
            || message.contains("try_another_interface")
            || message.contains("DECLINED")
            || message.contains("TIMEOUT")
            || message.contains("quick_chip_deferred")
        ) {
            transactionError = true
            refreshHomeViewModel(SERVICE_MESSAGE_TRANS_FAILURE)
        } else if (message.contains("WELCOME")) {
            if(transactionError) {
                transactionError = false
                waitForTap(device)
            }
        }
    }

    /**
     * With an odd length the extra character goes to the second half: "abcde" gives "ab" and
     * "cde".
     */
    fun splitStringInHalf(str: String): Pair<String, String> {
        val half = str.length / 2
        val firstHalf = str.substring(0, half)
        val secondHalf = str.substring(half)
        return Pair(firstHalf, secondHalf)
    }

   /**
    * Tells the UI processing has started, then posts only for registered readers. Others get a
    * failure broadcast and no post. The amount is checkoutAmount in checkout mode, otherwise the
    * reader's fixedAmount, and it is sent as both amount and original_amount.
    */
   private fun sendTransaction(device: IDevice) {
        var postData : HashMap<String, String> = HashMap<String, String> ()
        refreshHomeViewModel(SERVICE_MESSAGE_PROCESSING_START)

         if (registeredDevicesHashMap.containsKey(device.deviceInfo.name)) {

            val mdev = registeredDevicesHashMap.get(device.deviceInfo.name)!!
            val device_cat_id = mdev.mTapCatId
            val device_fixed_amount = mdev.fixedAmount

            amountCharged = if (isCheckoutMode) {
                checkoutAmount
            } else {
                device_fixed_amount
            }

            postData.put("credit_card_no", "")
            postData.put("gateway", DataStore.GATEWAYTYPE_FORTE)
            postData.put("forte_emv", "Y")
            postData.put("card_reader", "dynaflex2go")
            postData.put("card_type", cardType)
            postData.put("device_sn", deviceSn)
            postData.put("ksn", ksn)
            postData.put("sre_data", sreData)
            postData.put("allow_donor_pay", "N")
            postData.put("trans_rate", "${DataStore.extraFeePercentage}")
            val memo = "mTAP Transaction [ID: ${deviceSn}]"
            postData.put("transaction_type", "D")
            postData.put("amount", amountCharged)
            postData.put("original_amount", amountCharged)
            postData.put("memo", memo)
            postData.put("category_id", device_cat_id)
            postData.put("hash", "")
            postData.put("transaction_source", MyMV.TRANS_SOURCE_MTAP.code.toString())

            currentDevice = device

            mohidConnector!!.mohidPostData(postData, MyMV.TRANSTYPE_SINGLE_DONATION.code, 120000, 0)
        } else {
            refreshHomeViewModel(SERVICE_MESSAGE_TRANS_FAILURE)
        }
    }

    /**
     * A "SUCCESS" result or any other result may carry "?" followed by colon-separated parts. For
     * example, "SUCCESS?12345:a:b" gives ["12345","a","b"]: the tone goes to the connected reader
     * named "[ DynaFlex II Go] DF II Go-12345", and three parts make tsu "a:b" and send a QR
     * success. Either way the reader to re-arm is found by tempDeviceName, not by the name in the
     * result.
     */
    override fun OnMohidTransactionResult(mResults: String) {

        val device = connectedDevicesHashMap.get(tempDeviceName)

        if (mResults.contains("SUCCESS")) {
            amountCharged = ""
            if ( mResults.contains("?")) {
                var strArr: Array<String> = mResults.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                strArr = strArr[1].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if(strArr.size > 0) {
                    var deviceName: String = "[ DynaFlex II Go] DF II Go-${strArr[0]}"
                    val mdev = connectedDevicesHashMap.get(deviceName)

                    if(mdev != null) {
                        if(!isCheckoutMode) {
                            playSound(mdev, MTAP_SOUND_LEVEL_2500)
                        }else {
                            playSound(mdev, MTAP_SOUND_LEVEL_4000)
                        }
                    }

                     if( strArr.size == 3) {
                         tsu = "${strArr[1]}:${strArr[2]}"
                         refreshHomeViewModel(SERVICE_MESSAGE_TRANS_SUCCESS_QR)
                     }else {
                         refreshHomeViewModel(SERVICE_MESSAGE_TRANS_SUCCESS)
                     }

                }
            } else {
                refreshHomeViewModel(SERVICE_MESSAGE_TRANS_SUCCESS)
            }

        } else {
            amountCharged = ""
            // Failure is broadcast first, before the tone for the reader named in the result.
            refreshHomeViewModel(SERVICE_MESSAGE_TRANS_FAILURE)
            if ( mResults.contains("?")) {
        var strArr: Array<String> = mResults.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        strArr = strArr[1].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if(strArr.size > 0) {
            var deviceName: String = "[ DynaFlex II Go] DF II Go-${strArr[0]}"
                val mdev = connectedDevicesHashMap.get(deviceName)

                if(mdev != null) {
                    playSound(mdev, MTAP_SOUND_LEVEL_DEFAULT)
                }
            }
            }
        }
            // Pauses the calling thread for 800 ms, then re-arms the reader whose card was read,
            // if it is still connected. waitForTap does nothing in checkout mode.
            Thread.sleep(800)

                if (device != null) {
                    waitForTap(device)
                }

    }

    /**
     * Reports the error, pauses 800 ms, then re-arms the reader of the last posted transaction.
     */
    override fun OnMohidNetworkConnectionError(
        errorCode: Int,
        errorMessage: String?,
        tag: String
    ) {

        refreshHomeViewModel(SERVICE_MESSAGE_NW_ERROR)
        Thread.sleep(800)

        waitForTap(currentDevice)
    }

    /**
     * st decides whether the coming OnDeviceList connects what it finds. The SDK answers through
     * OnDeviceList on this instance.
     */
    fun refreshMTapDeviceList(st: Int) {
        serviceState = st
        discoveredDevices.clear()
        CoreAPI.getDeviceList(this, DeviceType.MMS, this)
    }
    
    /**
     * A device is skipped if it, or the device before it in the list, is USB. preConnected starts
     * as BLUETOOTH_LE_EMV, so the first device is judged only by its own type. For example, [USB,
     * A, B] skips USB and A and considers only B. Connected readers are appended after the list,
     * even when deviceList is null or empty.
     */
    override fun OnDeviceList(deviceList: List<IDevice>?) {

        discoveredDevices.clear()

        var preConnected: ConnectionType = ConnectionType.BLUETOOTH_LE_EMV
        var currConnected: ConnectionType

        var devList: MutableCollection<IDevice> = connectedDevicesHashMap.values

        if (deviceList != null) {
            if (deviceList.size > 0) {
                val iterator = deviceList.listIterator()
                while (iterator.hasNext()) {
                    val device = iterator.next()
                    currConnected = device.getConnectionInfo().getConnectionType()
                    if (currConnected != ConnectionType.USB && preConnected != ConnectionType.USB) {

                        if(registeredDevicesHashMap.containsKey(device.deviceInfo.name)
                            && !connectedDevicesHashMap.containsKey(device.deviceInfo.name))
                        {
                            discoveredDevices.add(device)
                            if(serviceState == MTAP_STATE_DISCOVER) connectMTapDevice(device)
                        }
                    }
                    preConnected = currConnected
                }
            }
        }

        for (device in devList) {
            discoveredDevices.add(device)
        }

        refreshHomeViewModel(SERVICE_MESSAGE_REFRESH)
    }

    /**
     * Writes the key and value, plus hub details, to the registered reader's document in "mtap";
     * last_status_update is added only for "status". An existing document is updated; otherwise
     * set creates it, since update needs the document to exist. The catch sees only exceptions
     * thrown while starting the calls; later failures arrive through the task listeners.
     */
    private fun updateFirestoreField(key: String, value: String, devName: String) {

        val monitorDev = registeredDevicesHashMap.get(devName)
        val deviceId =  monitorDev?.deviceSN.toString()

        val firestore = Firebase.firestore

        val hm = HashMap<String, Any>()

        hm.put(key, value)

        hm.put("hub_key", HomeActivity.hub_key)
        hm.put("hub_type", "Mobile App")
        hm.put("hub_manufacturer", Build.MANUFACTURER)
        hm.put("hub_model", Build.MODEL)
        hm.put("masjid_name", DataStore.mName)

        hm.put("hub_dev_id", hubDeviceId)

        if ( key == "status" ) {
            val currentTime = Timestamp.now()
            hm.put("last_status_update", currentTime)
        }

        if ( deviceId != "") {
            try {
                firestore.collection("mtap").document(deviceId).get().addOnSuccessListener { snapshot ->
                    if (snapshot.exists()) {
                        firestore.collection("mtap").document(deviceId)
                            .update(hm).addOnSuccessListener {
                                Log.d("FHD_DBG", "SUCCESS UPDATE")
                            }.addOnFailureListener {
                                Log.d("FHD_DBG", "FAILURE UPDATE")
                            }
                    } else {
                        firestore.collection("mtap").document(deviceId).set(hm)
                    }
                    // The document's earlier listener is replaced by a new one.
                    addMtapDeviceUpdateListener(deviceId)
                }
            } catch (pE: Exception) {
                Log.d("FHD_DBG", "STATUS UPDATE EXCEPTION:${pE}")
            }
        }

    }

    /**
     * HashMap.put returns the registration stored earlier for sn, and ?.remove() detaches that
     * one; on the first call put returns null and nothing is removed. Each snapshot copies
     * fixed_amount and category_id onto the registered reader named by device_name, which changes
     * the amount used at the next waitForTap. A missing field is stored as the text "null".
     */
    private fun addMtapDeviceUpdateListener(sn: String) {

        val docRef: DocumentReference = Firebase.firestore.collection("mtap").document(sn)

        mtapListeners.put(sn, docRef.addSnapshotListener{ value, error ->
            if (error == null) {

                val data: Map<String,Any>? = value?.getData()

                data?.let {

                    val devName = data.get("device_name").toString()

                    if(registeredDevicesHashMap.containsKey(devName)) {
                        registeredDevicesHashMap.get(devName)?.fixedAmount = data.get("fixed_amount").toString()
                        registeredDevicesHashMap.get(devName)?.mTapCatId = data.get("category_id").toString()
                    }
                }
            }
        })?.remove()
    }

    /**
     * Acts only on the first connected reader, and HashMap order is not defined. Enabling cancels
     * that reader's transaction and reconnects it; disabling re-arms it. isCheckoutMode must be
     * updated before this call, because waitForTap returns early while it is true.
     */
    fun handleCheckoutModeToggle(checkoutModeEnabled: Boolean) {
        // Code to handle the toggle state change
            val device = connectedDevicesHashMap.values.firstOrNull()

            device?.let {

                if (checkoutModeEnabled) {

                    lateinit var forteEmvController: MTAPForteEmvController

                    if (mtapEmvControllerHashMap.containsKey(device.getDeviceInfo().name)) {

                        forteEmvController = mtapEmvControllerHashMap.get(device.deviceInfo.name)!!
                    } else {

                        forteEmvController =  MTAPForteEmvController(device)
                        forteEmvController.setContext(this)
                        forteEmvController.setDelegate(this)
                        mtapEmvControllerHashMap.put(device.deviceInfo.name, forteEmvController)
                    }

                    forteEmvController.cancelTransaction()
                    forteEmvController.connectDevice()
                } else {
                    waitForTap(device)
                }

        }
    }

    /**
     * Outside checkout mode it does nothing; otherwise it cancels through the first connected
     * reader's controller, creating one if needed.
     */
    fun handleCheckoutModeTransactionCancel() {
        if (isCheckoutMode) {
            val device = connectedDevicesHashMap.values.firstOrNull()

            val forteEmvController : MTAPForteEmvController

            if (mtapEmvControllerHashMap.containsKey(device?.deviceInfo?.name)) {
                forteEmvController = mtapEmvControllerHashMap[device?.deviceInfo?.name]!!
            }else{
                forteEmvController = MTAPForteEmvController(device)
                forteEmvController.setContext(this)
                forteEmvController.setDelegate(this)
                mtapEmvControllerHashMap[device?.deviceInfo?.name.toString()] = forteEmvController
            }

            forteEmvController.cancelTransaction()
        }
    }

    /**
     * Outside checkout mode it does nothing. Otherwise it saves the amount for sendTransaction and
     * starts a transaction for that amount on the first connected reader. The card read then
     * follows the same path as a tap-mode charge.
     */
    fun handleCheckoutModeTransaction(amount: String) {

        lateinit var forteEmvController: MTAPForteEmvController

        if (isCheckoutMode) {

            checkoutAmount = amount

            // With no reader connected the charge fails at once.
            val device = connectedDevicesHashMap.values.firstOrNull() ?: return refreshHomeViewModel(SERVICE_MESSAGE_TRANS_FAILURE)

            playSound(device, MTAP_SOUND_LEVEL_4000)

            val forteTransaction =
                Transaction(
                    0,
                    fortePaymentMethods,
                    amount,
                    "",
                    true,
                    true,
                    0)

            forteTransaction.setCurrencyCode(byteArrayOf(0x08, 0x40.toByte()))
            forteTransaction.appleVASMode = VASMode.Single
            forteTransaction.appleVASProtocol = VASProtocol.Full
            forteTransaction.isDisplayAmountForQuickChip = false

            if (mtapEmvControllerHashMap.containsKey(device.getDeviceInfo().name)) {

                forteEmvController = mtapEmvControllerHashMap.get(device.deviceInfo.name)!!
            } else {

                forteEmvController =  MTAPForteEmvController(device)
                forteEmvController.setContext(this)
                forteEmvController.setDelegate(this)
                mtapEmvControllerHashMap.put(device.deviceInfo.name, forteEmvController)
            }

            forteEmvController.mNFCReadOnlyMode = true

            forteEmvController.startTransaction(forteTransaction, false, true)

        }
    }

    /**
     * Lets a bound client in the same process call this service's public methods directly.
     */
    inner class LocalMTapBinder() : Binder(){
        fun getService(): MTAPService {
            return this@MTAPService
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, calling this again
     * with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY;
    }
}
