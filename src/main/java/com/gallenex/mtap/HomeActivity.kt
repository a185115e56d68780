/*
 * Runs a kiosk-style hub screen that registers the device in Firestore, gates the UI behind an
 * "authenticated" flag, and passes payments between the view model and a bound MTAPService.
 * Startup in onCreate runs anonymous sign-in, then checkUpgrade, then checkLogin. checkLogin
 * either shows the login screen or loads hub data with updateData and binds the service. A
 * snapshot listener on the same mhub document then drives login state, checkout mode and remote
 * commands. The service reports back through local broadcasts, which messageReceiver copies into
 * HomeViewModel fields, while a repeating timer writes a heartbeat document.
 */
package com.gallenex.mtap

import android.Manifest
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.IBinder
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.gallenex.mtap.databinding.ActivityHomeBinding
import com.gallenex.mtap.mtap.MTAPDevice
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.utils.AdminReceiver
import com.gallenex.mtap.utils.BluetoothStateReceiver
import com.gallenex.mtap.utils.ConnectionLiveData
import com.gallenex.mtap.utils.DataStore
import com.gallenex.mtap.utils.DownloadManager
import com.gallenex.mtap.utils.IMohidController
import com.gallenex.mtap.utils.IMohidPaymentInterface
import com.gallenex.mtap.utils.MTapDeviceInterface
import com.gallenex.mtap.utils.MohidManager
import com.gallenex.mymohid.mohiddataconnector.MohidDataConnector
import com.gallenex.mymohid.mohiddataconnector.Utils.MyMV
import com.gallenex.mymohid.mohiddataconnector.datamodel.IMohidPlus
import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.syvivia.mobile.android.mtusdk.IDevice

import java.util.Locale

import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Single activity that is at once the Mohid callback target, the coroutine scope for heartbeat
 * work, the click handler for mTAP device rows and the checkout payment handler. Every Firestore
 * path it touches is keyed by hvm.deviceId, so that value must be set before any of those calls
 * run; onCreate sets it before it starts the timer or the login flow.
 */
class HomeActivity : AppCompatActivity(), IMohidController, IMohidPlus, CoroutineScope,
    MTapDeviceInterface, IMohidPaymentInterface {

    private lateinit var navView: BottomNavigationView
    private lateinit var navController: NavController
    private lateinit var binding: ActivityHomeBinding
    /**
     * Shared UI state; every status, dialog and toast flag in this activity is written here and
     * read by the fragments, so the activity never touches views other than navView directly.
     */
    private val hvm: HomeViewModel by viewModels()
    companion object{
        // Assigned in onCreate. Any static access before the first onCreate throws, because the
        // property is lateinit.
        lateinit var myPref: SharedPreferences
        // Filled by updateData from the mhub document's "key" field and also persisted under
        // "hub_key" in myPref. It stays empty until that read succeeds.
        var hub_key : String = ""
    }

    /**
     * Non-null only between onServiceConnected and process death; onDestroy uses this to decide
     * whether unbindService is needed.
     */
    private var mtapService: MTAPService? = null

    private val db: FirebaseFirestore = Firebase.firestore
    private lateinit var auth: FirebaseAuth
    /**
     * Created in onCreate and used with !! by sendDeviceNotificationMohid, which can only run
     * after a broadcast arrives.
     */
    private var mohidConnector: MohidDataConnector? = null
    lateinit var mohidManager: MohidManager

    private lateinit var connectionLiveData: ConnectionLiveData
    private val bluetoothStateReceiver = BluetoothStateReceiver()

    private val job = Job()
    private var versionNumber: String = ""
    private var _pendingInt:PendingIntent? = null
    /**
     * Recreated only by initHBtimer; onFinish restarts the same instance, giving a repeating cycle
     * until onDestroy cancels it.
     */
    private var hbTimer: CountDownTimer? = null
    /**
     * Holds the single live snapshot listener on this hub's document, so addHubCollectionListener
     * can remove the old one and onDestroy can detach it.
     */
    private var hubListener: ListenerRegistration? = null

    /**
     * Main dispatcher plus the activity job: coroutines started with launch run on the UI thread
     * and are all cancelled by job.cancel() in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {

            // The cast assumes the service is in this process and returns LocalMTapBinder; binding
            // to anything else would throw here.
            val binder = service as MTAPService.LocalMTapBinder
            mtapService = binder.getService()
            // The dialog stays up until messageReceiver handles SERVICE_MESSAGE_REFRESH, which
            // resets showWaitingDialog.
            hvm.showWaitingDialog.value = true

            // Both the UI list and the service's shared list are emptied before discovery, so
            // results from an earlier scan cannot mix with the new one.
            hvm.discoveredDevicesListViewModel.clear()
            MTAPService.discoveredDevices.clear()
            mtapService!!.refreshMTapDeviceList(MTAPService.MTAP_STATE_DISCOVER)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            // Bundle.getInt yields 0 for a missing "type" extra, and a null intent gives null;
            // either way no branch matches and the broadcast is ignored.
            when (intent?.extras?.getInt("type")) {
                MTAPService.SERVICE_MESSAGE_REFRESH -> {
                    // Rebuilds the UI list from MTAPService.discoveredDevices, so the view model
                    // always mirrors the service's list after each refresh. It also ends both
                    // waiting dialogs started by a connect, discovery or checkout.
                    hvm.statusText.value = ""
                    hvm.numberOfDevicesFound.value = MTAPService.discoveredDevices.size
                    hvm.discoveredDevicesListViewModel.clear()
                    if (MTAPService.discoveredDevices.isNotEmpty()) {
                        for (device in MTAPService.discoveredDevices) {
                            hvm.discoveredDevicesListViewModel.add(device)
                        }
                    }
                    hvm.showWaitingDialog.value = false
                    hvm.showCheckoutWaitingDialog.value = false
                }
                MTAPService.SERVICE_MESSAGE_PROCESSING_START -> {
                    // Marks a charge in progress: the amount is shown with a spinner, and the
                    // checkout waiting dialog gives way to the processing status.
                    hvm.currentChargedAmount.value = MTAPService.amountCharged
                    hvm.showWaitProgressIndicator.value = true
                    hvm.statusText.value = "Processing please wait ..."
                    hvm.showCheckoutWaitingDialog.value = false
                }
                MTAPService.SERVICE_MESSAGE_TRANS_SUCCESS -> {
                    // Each terminal outcome (success, failure, network error, QR success) clears
                    // the spinner and resets checkout to one unit of the fixed amount. For
                    // example, if checkoutFixedAmount is "5.00" and the user had stepped up to 3
                    // units, the final amount returns to "5.00" and count to 1.
                    hvm.currentChargedAmount.value = MTAPService.amountCharged
                    hvm.showWaitProgressIndicator.value = false
                    hvm.statusText.value = ""
                    hvm.customToastMessage.value = "Transaction Successful!"
                    hvm.customToastAnimation.value = R.raw.protransactiosuccess
                    // Hides any receipt QR left from an earlier QR success, so the plain success
                    // toast does not show a stale link.
                    hvm.showTsuQr.value = false
                    hvm.showCustomToast.value = true
                    hvm.checkoutFinalAmount.value = hvm.checkoutFixedAmount.value
                    hvm.checkoutCount.value = 1
                    hvm.showCheckoutWaitingDialog.value = false                }
                MTAPService.SERVICE_MESSAGE_TRANS_FAILURE -> {
                    hvm.currentChargedAmount.value = MTAPService.amountCharged
                    hvm.showWaitProgressIndicator.value = false
                    hvm.statusText.value = ""
                    hvm.customToastMessage.value = "Transaction Failed!"
                    hvm.customToastAnimation.value = R.raw.ccfail4
                    hvm.showCustomToast.value = true
                    hvm.checkoutFinalAmount.value = hvm.checkoutFixedAmount.value
                    hvm.checkoutCount.value = 1
                    hvm.showCheckoutWaitingDialog.value = false                }
                MTAPService.SERVICE_MESSAGE_NW_ERROR -> {
                    hvm.currentChargedAmount.value = MTAPService.amountCharged
                    hvm.showWaitProgressIndicator.value = false
                    hvm.statusText.value = ""
                    hvm.customToastMessage.value = "Network Error!"
                    hvm.customToastAnimation.value = R.raw.networkerror1
                    hvm.showCustomToast.value = true
                    hvm.checkoutFinalAmount.value = hvm.checkoutFixedAmount.value
                    hvm.checkoutCount.value = 1
                    hvm.showCheckoutWaitingDialog.value = false                }
                MTAPService.SERVICE_MESSAGE_DISCOVER_CONNECT -> {
                    // The service asks for rediscovery through this message; it goes through
                    // manualRefreshMTapDeviceList so the device count and shared list are reset
                    // first.
                    manualRefreshMTapDeviceList(MTAPService.MTAP_STATE_DISCOVER)
                }
                MTAPService.SERVICE_MESSAGE_DEVICE_UPDATE -> {
                    // The serial may be absent; sendDeviceNotificationMohid then builds its
                    // message with the text "null" in the brackets.
                    val sn = intent.extras?.getString("device_sn")
                    sendDeviceNotificationMohid(sn)
                }

                MTAPService.SERVICE_MESSAGE_TRANS_SUCCESS_QR -> {
                    hvm.currentChargedAmount.value = MTAPService.amountCharged
                    hvm.showWaitProgressIndicator.value = false
                    hvm.statusText.value = ""
                    hvm.customToastMessage.value = "Transaction Successful!\nScan for Receipt"
                    // toString on a missing extra gives the text "null", which then becomes the QR
                    // content.
                    hvm.qrTSU.value = intent.extras?.getString("tsu_link").toString()
                    hvm.showTsuQr.value = true
                    hvm.showCustomToast.value = true
                    hvm.checkoutFinalAmount.value = hvm.checkoutFixedAmount.value
                    hvm.checkoutCount.value = 1
                    hvm.showCheckoutWaitingDialog.value = false
                }
        }
    }
    }

    /**
     * Shows the waiting dialog first; a later SERVICE_MESSAGE_REFRESH broadcast from the service
     * is what clears it.
     */
    override fun OnMTapDeviceConnectClick(device: IDevice) {
        hvm.showWaitingDialog.value = true
        if (mtapService != null) {
            mtapService!!.connectMTapDevice(device)
        }
    }

    /**
     * No dialog here; any UI change after a disconnect comes from later service broadcasts.
     */
    override fun OnMTapDeviceDisconnectClick(device: IDevice) {
        if (mtapService != null) {
            mtapService!!.disconnectMTapDevice(device)
        }
    }

    /**
     * Reapplied each time focus returns, because the system can drop these immersive flags when
     * another window, such as a dialog, takes focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Not calling super keeps the activity from finishing, so Back does nothing on the kiosk
     * screen.
     */
    override fun onBackPressed() {
    }

    override fun onResume() {
        // Registered once: a resume after a pause must not add the receiver a second time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(messageReceiver, IntentFilter("mtap-refresh"))
        super.onResume()
    }

    /**
     * Tear-down mirrors setup: receivers registered in onResume and onCreate, the Firestore
     * listener, the service binding (only if onServiceConnected ran), the heartbeat timer and all
     * coroutines of the job.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        unregisterReceiver( bluetoothStateReceiver)
        hubListener?.remove()
        if (mtapService != null) unbindService(connection)
        hbTimer?.cancel()
        job.cancel()
        super.onDestroy()
    }

    /**
     * The incoming data argument is not read; the name shown is whatever DataStore.mName holds at
     * the moment of the callback.
     */
    override fun OnUpdateDataMohid(data: MohidDataModel) {
        run {
            Log.d("[POS300]", "Update Completed - " + DataStore.mName)
            hvm.masjidName.value = DataStore.mName
        }
    }


    /**
     * Asks the package manager for preferred activities matching a MAIN/HOME filter, restricted to
     * this package. A non-empty result means this app is set as the default launcher.
     */
    private fun isMyLauncherDefault(context: Context): Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_MAIN)
        intentFilter.addCategory(Intent.CATEGORY_HOME)
        val filters = arrayListOf(intentFilter)
        val activities: MutableList<ComponentName> = ArrayList()
        val packageManager = context.packageManager

        packageManager.getPreferredActivities(filters, activities, context.packageName)
        return activities.isNotEmpty()
    }

    /**
     * Order matters here. The binding must be inflated before navView is read, deviceId must be
     * stored before the heartbeat timer or login flow can build Firestore paths, and
     * getVersionNumber must run before checkLogin, because checkLogin writes the versionNumber
     * field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // permitAll lifts StrictMode's thread checks, so disk or network work on the main thread
        // is not flagged.
        val policy = ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        supportActionBar?.hide()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        auth = FirebaseAuth.getInstance()
        myPref = getSharedPreferences("com.gallenex.mtapprefs",MODE_PRIVATE )
        mohidManager = MohidManager( this, this)
        mohidConnector = MohidDataConnector( this,baseContext)
        navView = binding.navView
        // Rounds only the top two corners of the bottom bar by small_radius; the cast requires the
        // bar's background to be a MaterialShapeDrawable.
        val radius =
            resources.getDimension(R.dimen.small_radius)
        (navView.background as MaterialShapeDrawable).shapeAppearanceModel =
            (navView.background as MaterialShapeDrawable).shapeAppearanceModel.toBuilder()
                .setTopRightCorner(CornerFamily.ROUNDED, radius)
                .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                .build()
        navView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        navController = findNavController(R.id.nav_host_fragment_activity_home)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(setOf(
            R.id.navigation_home,
            R.id.navigation_settings
        )).setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController( navController, appBarConfiguration)
        navView.setupWithNavController( navController)
        // The bar starts hidden; only showBottomBar, reached through the "unlock" remote command,
        // makes it visible.
        navView.visibility = View.INVISIBLE

        connectionLiveData = ConnectionLiveData(this)

        // Null values from ConnectionLiveData are skipped, so isInternetConnected keeps its last
        // known value.
        connectionLiveData.observe(this  ) { isNetworkAvailable ->
            isNetworkAvailable?.let {
                hvm.isInternetConnected.value = it
            }
        }

        // Any uncaught exception on any thread now restarts the app instead of showing the system
        // crash dialog.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handleUncaughtException(e) }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver( bluetoothStateReceiver, filter)

        // ANDROID_ID becomes the hub's identity: it names the mhub Firestore document, is copied
        // to MTAPService.hubDeviceId and is saved synchronously with commit under "device_id".
        val deviceId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        hvm.deviceId.value = deviceId
        MTAPService.hubDeviceId = deviceId
        myPref.edit().putString("device_id",deviceId).commit()

        hvm.versionNumberFull.value = getVersionNumber().toString()
        DataStore.fullVersionNumber = hvm.versionNumberFull.value

        initHBtimer()
        hbTimer?.start()

        handlePermissions()
        disableKeyGuardLockScreen()
        // The 123 request code is only a tag for the settings screen; onCreate carries on without
        // waiting for a choice.
        if (!isMyLauncherDefault( this)) {
            // Bring user to the settings Home screen so that they can select the default Home.
            startActivityForResult(Intent(Settings.ACTION_HOME_SETTINGS), 123)
        }

        // Firestore calls in checkUpgrade need a signed-in user. A fresh install signs in
        // anonymously first, and on failure only a log line is written, so the login flow does not
        // start.
        if (auth.currentUser == null) {

            auth.signInAnonymously().addOnSuccessListener {
                checkUpgrade()
            }
                .addOnFailureListener {
                    Log.d("FHD_DBG", "AUTH FAILURE")
                }
        } else {
            checkUpgrade()

        }

        // Pins the app in lock task mode as the last step, after the login flow has been started.
        startLockTask()


    }

    private fun handleUncaughtException(exception: Throwable) {

        // The toast is posted to the UI thread, then the launcher component's task is restarted
        // and the process exits with status 2.
        runOnUiThread { Toast.makeText(this, "* EXCEPTION *\nRestarting App !", Toast.LENGTH_LONG).show() }
        val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
        val componentName = intent?.component
        val mainIntent: Intent = Intent.makeRestartActivityTask( componentName)
        startActivity(mainIntent)
        exitProcess(2)
    }

    /**
     * Must be called before hbTimer?.start(); onFinish launches updateHeartBeat in the activity
     * scope, then restarts the same timer. The 1000 ms tick interval has no visible effect because
     * onTick is empty.
     */
    fun initHBtimer() {
        hbTimer = object : CountDownTimer(900000, 1000) {
            // HB every 15 mins = 900000 ms
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                launch {
                    updateHeartBeat()
                }
                hbTimer!!.start()  //repetitive
            }
        }
    }

    /**
     * Shows an error toast when the device has no Bluetooth adapter. If the adapter exists but is
     * off, it asks the user to turn it on, using the caller's request code (222 from
     * handlePermissions).
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun checkAndEnableBluetooth(context: Context, requestCode: Int) {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            hvm.customToastMessage.value = "Bluetooth not Supported!"
            hvm.customToastAnimation.value = R.raw.networkerror1
            hvm.showCustomToast.value = true
        } else {
            if (! bluetoothAdapter.isEnabled) {
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    requestCode
                )
            }
        }
    }

    /**
     * Turns off the keyguard through a KeyguardLock tagged "keyguard", so the kiosk is not covered
     * by the lock screen.
     */
    private fun disableKeyGuardLockScreen() {

        // disable keyguard
        val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        manager.newKeyguardLock( "keyguard").disableKeyguard()
    }

    /**
     * Binding delivers the service to connection, and startService also marks it started, so it
     * keeps running after onDestroy unbinds.
     */
    private fun startMtapService() {
        val intent = Intent( this, MTAPService::class.java)
        bindService( intent, connection, Context.BIND_AUTO_CREATE)
        startService(intent)
    }

    /**
     * Only flips showLoginScreen; the FirebaseAuth session and the bound service are left as they
     * are.
     */
    fun signout() {

        hvm.showLoginScreen.value = true

    }

    /**
     * Reads this hub's mhub document and spreads it out: the key to myPref and hub_key,
     * checkout_mode and branding to the view model and MTAPService. It then starts one
     * asynchronous lookup per serial in mtap_devices, and finally passes the location fields to
     * mohidManager.updateInfo. Missing text fields become the string "null" through toString.
     */
    fun updateData() {
        val docIdRef = db.collection("mhub").document(hvm.deviceId.value)
        docIdRef.get().addOnSuccessListener { document ->
            if (document.exists()) {
                Log.d("FHD_DBG", "DOC AVAILABLE")
                val data = document.data
                val key = data?.get("key").toString()
                myPref.edit().putString("hub_key",key).commit()
                hub_key = key
                val region = data?.get("region").toString()
                val country = data?.get("country").toString()
                val state = data?.get("state").toString()
                val masjid = data?.get("masjid").toString()
                val postfix = data?.get("postfix").toString()
                hvm.showCheckout.value = data?.get("checkout_mode") as Boolean
                hvm.masjidLogoUrl.value = data.get("logo").toString()
                hvm.masjidName.value = data.get("name").toString()
                MTAPService.isCheckoutMode = hvm.showCheckout.value

                // The registry is cleared before the per-device lookups refill it, so devices
                // removed from mtap_devices no longer appear. Entries arrive in whatever order the
                // lookups complete.
                MTAPService.registeredDevicesHashMap.clear()
                if (data.get("mtap_devices") != null) {
                    val inputDevices = data["mtap_devices"] as ArrayList<*>
                    if (inputDevices.isNotEmpty()) {
                        for (device in inputDevices) {
                            getDeviceInfoFromFirestore(device.toString())
                        }
                    }
                }

                mohidManager.updateInfo(  key,   country,  state,  region,  masjid,  postfix)

            }
        }.addOnFailureListener { e ->
            Log.d("FHD_DBG", "DB ACCESS ERROR")
        }


    }


    /**
     * Collects every missing Bluetooth and location permission and asks for them in one request
     * with code 0. It returns true only when none are missing. Bluetooth enabling is attempted
     * only when BLUETOOTH_CONNECT is already granted.
     */
    private fun handlePermissions() : Boolean{

        val bluetoothConnectPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_CONNECT)
        val bluetoothScanPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_SCAN)
        val coarseLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        val permissionsNeeded = ArrayList<String>()

        if (bluetoothConnectPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            checkAndEnableBluetooth( applicationContext, 222)
        }

        if (bluetoothScanPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if(permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions( this, permissionsNeeded.toTypedArray(), 0)
            return false
        }else{
            return true
        }
    }

    /**
     * Removes the current destination from the back stack (inclusive) before navigating to home,
     * so pressing up or back cannot return to the tab the user left.
     */
    fun gotoHomeTab() {
        val navHostFragment = findNavController(R.id.nav_host_fragment_activity_home)
        val navGraph = navHostFragment.currentDestination
        navHostFragment.popBackStack(navGraph!!.id, true)
        navHostFragment.navigate(R.id.navigation_home)
    }

    /**
     * Builds versionName.sdkVersion_versionCode and also stores the part before the underscore in
     * versionNumber. For example, versionName "2.1", SDK "5" and code 42 give "2.1.5_42", while
     * versionNumber keeps "2.1.5". On failure both return values are empty strings.
     */
    private fun getVersionNumber(): CharSequence {
        var versionCode:Int
        var sdkVersion =  MohidDataConnector(this,this).getSDKversion()

        try {
            versionCode = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode

            versionNumber = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
            versionNumber += "." + sdkVersion
            return versionNumber + "_"+ versionCode

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("FHD_DBG", "Version Code not available")
            return ""
        }
        catch ( e: NullPointerException) {
            Log.e("FHD_DBG", "Context is null")
            return ""
        }
    }

    /**
     * Compares the installed versionCode with latest_version_mhub_app in Settings/upgrade. For
     * example, installed 41 against stored 42 shows the upgrade dialog, while 42 against 42 or a
     * missing field (read as 0) goes straight to checkLogin. A failed read also falls through to
     * checkLogin.
     */
    fun checkUpgrade() {
        var playVersionCode:Long

        var currentVersionCode = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode

        db.collection("Settings").document("upgrade").get().addOnSuccessListener { t ->
            playVersionCode = t["latest_version_mhub_app"] as Long? ?: 0
            val path = t["path_mhub"] as String? ?: ""
            if( (currentVersionCode < playVersionCode) ){
                Toast.makeText( this, "New Version Available", Toast.LENGTH_LONG).show()
                runOnUiThread { showUpgradeDialog( path) }
            }
            else{
                checkLogin()
            }
        }.addOnFailureListener{
            Toast.makeText( this, "[UPDATE_CHECK] Cannot Read Data. Skipping Auto-Upgrade", Toast.LENGTH_LONG).show()
            checkLogin()
        }
    }

    /**
     * Splits on whether this hub's mhub document exists. An existing document is gated on
     * "authenticated", then refreshed with the software details. A missing document is created
     * with authenticated false. Only after either write succeeds is the snapshot listener
     * attached.
     */
    private fun checkLogin() {

        val docIdRef = db.collection("mhub").document(hvm.deviceId.value)

        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)


        docIdRef.get().addOnSuccessListener { document ->
            if (document.exists()) {
                val software_details = mapOf(
                    "id" to hvm.deviceId.value,
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "type" to "M-HUB",
                    "hub_app_version" to versionNumber,
                    "hub_app_ver_num" to packageInfo.versionCode
                )

                Log.d("FHD_DBG", "DOC AVAILABLE")

                val data = document.data

                val authenticated = data?.get("authenticated") as Boolean
                // Only an authenticated hub loads its data and binds MTAPService; without this
                // check the service, and with it payments, would start before the hub is approved.
                if (authenticated) {
                    hvm.showLoginScreen.value = false
                    updateData()
                    startMtapService()
                } else {
                    hvm.showLoginScreen.value = true
                }

                // Updates only the listed fields and leaves authenticated, key and commands
                // untouched.
                docIdRef.update( software_details)

                    .addOnSuccessListener {
                        addHubCollectionListener()
                    }
            } else {

                // A new hub is stored unauthenticated; the snapshot listener then sees
                // authenticated false and calls signout, which brings up the login screen.
                val software_details = mapOf(
                    "authenticated" to false,
                    "id" to hvm.deviceId.value,
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "type" to "M-HUB",
                    "hub_app_version" to versionNumber,
                    "hub_app_ver_num" to packageInfo.versionCode

                )

                Log.d("FHD_DBG", "DOC NOT AVAILABLE")
                docIdRef.set(software_details)
                    .addOnSuccessListener {
                        addHubCollectionListener()
                        Log.d("FHD_DBG", "DOC CREATED")
                    }
                    .addOnFailureListener { e -> Log.d("FHD_DBG", "DOC CREATION FAIELD: "+e.toString()) }
            }
        }.addOnFailureListener { e ->
            Log.d("FHD_DBG", "DB ACCESS ERROR")
        }
    }

    /**
     * Upgrade downloads the file at path to appupdate.apk under the app's external DCIM folder,
     * and checkLogin is not called on that path. Cancel dismisses the dialog and continues with
     * checkLogin.
     */
    private fun showUpgradeDialog( path:String) {
        val builder = AlertDialog.Builder( this)
        builder.setTitle("Update Available")
        builder.setMessage("New Software version available.\nSelect Upgrade to proceed.")

        builder.setPositiveButton("Upgrade") { _, _ ->

            val download = DownloadManager( this, true, 3, this)
            val externalDir = this.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString()
            val installFilePath = "${externalDir}/appupdate.apk"
            Log.d("FHD_DBG", "INSTALL FILE PATH:"+installFilePath )
            download.execute(path, installFilePath)




        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
            checkLogin()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()


    }

    /**
     * With device admin active, this enters lock task mode. Without it, the user is sent to the
     * system Device Admin settings screen to enable it.
     */
    fun startScreenPinning() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isAdminActive( ComponentName( this, AdminReceiver::class.java))) {
            if (dpm.isLockTaskPermitted( this.getPackageName())) {
                startLockTask()
            } else {
                startLockTask()
            }
        } else {
            Toast.makeText( this, "Device admin is not enabled", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            intent.component = ComponentName(
                "com.android.settings",
                "com.android.settings.DeviceAdminSettings"
            )
            startActivity(intent)
        }
    }

    /**
     * Closes the waiting dialog and asks the service to cancel the checkout transaction;
     * mtapService may be null, in which case only the dialog and toast change.
     */
    fun onCheckoutPaymentCancel() {
        hvm.showCheckoutWaitingDialog.value = false
        mtapService?.handleCheckoutModeTransactionCancel()
        Toast.makeText(this,"Transaction Cancelled",Toast.LENGTH_LONG).show()
    }
    /**
     * Sends checkoutFinalAmount to the service. The waiting dialog it opens is closed by the
     * processing, outcome or refresh broadcasts in messageReceiver.
     */
    fun onCheckoutPayment() {
        hvm.showCheckoutWaitingDialog.value = true
        mtapService?.handleCheckoutModeTransaction(hvm.checkoutFinalAmount.value)
    }

    /**
     * Locking covers the screen, hides the bar and records is_locked true in Firestore.
     */
    fun hideBottomBar() {
        hvm.showCoverScreen.value = true
        navView.visibility = View.INVISIBLE
        updateLockStatus(true)
    }
    /**
     * Shows the bar only; clearing the cover and the lock flag is done by the "unlock" command
     * branch.
     */
    fun showBottomBar () {
        navView.visibility = View.VISIBLE
}

    /**
     * Writes is_locked only when the mhub document already exists. The try block catches only
     * errors thrown while the request is set up; asynchronous failures reach the listeners.
     */
    private fun updateLockStatus(isLocked:Boolean) {

        val deviceId = hvm.deviceId.value
        val map = hashMapOf("is_locked" to isLocked )
        try {
            db.collection("mhub").document(deviceId).get().addOnSuccessListener { doc ->

                if (doc.exists()) {

                    db.collection("mhub").document(deviceId)
                        .update(map)
                        .addOnSuccessListener {
                            Log.d("FHD_DBG", "SUCCESS UPDATE")
                        }
                        .addOnFailureListener {
                            Log.d("FHD_DBG", "FAILURE UPDATE")
                        }
                }
            }
        }
        catch(e:Exception){

            Log.d("FHD_DBG", "STATUS UPDATE EXCEPTION:"+e.toString())}
    }

    /**
     * The listener drives state from the mhub document: an unauthenticated hub signs out, and an
     * authenticated one syncs checkout mode. A pending "command" field is handled and then
     * consumed.
     */
    private fun addHubCollectionListener(){
        val docRef = db.collection("mhub").document(hvm.deviceId.value)
        // Each login check replaces the listener, so a command runs once.
        hubListener?.remove()
        hubListener = docRef.addSnapshotListener { snapshot, e ->
            if (e == null) {
                if (snapshot != null && snapshot.exists()) {
                    Log.d("FHD_DBG","HUBCOLLECTIONLISTENER RECEIVED CHANGES")
                    val data = snapshot.data
                    if (data != null) {
                        // When authenticated is missing or not a Boolean, the cast throws, and the
                        // default handler set in onCreate restarts the app.
                        val authenticated = data.get("authenticated") as Boolean
                        if (!authenticated) {
                            signout()
                        } else {
                            hvm.showLoginScreen.value = false

                            MTAPService.isCheckoutMode = data.get("checkout_mode") as Boolean
                            // The service is toggled only on an actual change. For example, stored
                            // checkout_mode true while showCheckout is false resets the amount to
                            // the fixed value and count to 1, then calls
                            // handleCheckoutModeToggle(true). An unchanged value calls nothing.
                            if( MTAPService.isCheckoutMode && (hvm.showCheckout.value == false)){
                                hvm.checkoutFinalAmount.value = hvm.checkoutFixedAmount.value
                                hvm.checkoutCount.value = 1
                                mtapService?.handleCheckoutModeToggle( true)
                            }
                            else if (!MTAPService.isCheckoutMode && (hvm.showCheckout.value == true)){
                                mtapService?.handleCheckoutModeToggle( false)
                            }
                            hvm.showCheckout.value = MTAPService.isCheckoutMode
                        }

                        // refresh, connect and qr_read match anywhere in the command text, checked
                        // in that order; lock, unlock and upgrade must match exactly. Any command,
                        // including an unknown one, is then consumed.
                        if( data.containsKey("command")){
                            var command = data.get("command").toString()
                            if(command.contains("refresh")){
                                manualRefreshMTapDeviceList(MTAPService.MTAP_STATE_DISCOVER)
                                updateData()
                            }
                            else if (command.contains("connect")){
                                // The text after the first colon is the lookup key; for example,
                                // "connect:ab12" looks up "ab12" in registeredDevicesHashMap, and
                                // a missing entry does nothing.
                                val serial = command.split(":")[1]
                                var device = MTAPService.registeredDevicesHashMap[serial]?.deviceObject
                                if( device != null) {
                                    mtapService?.connectMTapDevice( device)
                                }
                            }
                            else if (command.contains("qr_read")){
                                // Clears the receipt QR and its toast once the receipt has been
                                // read.
                                hvm.showTsuQr.value = false
                                hvm.qrTSU.value = ""
                                hvm.showCustomToast.value = false

                            }
                            else if( command == "lock"){
                                hideBottomBar()
                            }
                            else if( command == "unlock"){

                                hvm.showCoverScreen.value = false
                                updateLockStatus(false)
                                showBottomBar()
                            }
                            else if( command == "upgrade"){
                                checkUpgrade()
                            }

                            consumeCommand()

                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the command field so it is not handled again; the delete itself fires one more
     * snapshot, which has no command and only re-runs the login and checkout checks.
     */
    private fun consumeCommand(){
        val deviceId = hvm.deviceId.value
        //consume last command
        val commandConsume = hashMapOf( "command" to FieldValue.delete())

        val docRef = db.collection("mhub").document(deviceId)
        docRef.update(commandConsume)
            .addOnSuccessListener {  }
            .addOnFailureListener {  }
    }

    /**
     * Looks up the mtap document under the lower-cased serial and files it under its device_name;
     * an empty name is skipped. In checkout mode each stored device overwrites the checkout
     * category and amounts, so the lookup that completes last decides what is shown.
     */
    private fun getDeviceInfoFromFirestore( deviceSN:String) {
        Firebase.firestore.collection("mtap")
            .document( deviceSN.lowercase(Locale.ROOT))
            .get()
            .addOnSuccessListener { result ->
                if(result != null) {

                    val docData = result.data
                    if (docData != null) {

                        val deviceName = docData["device_name"].toString()
                        val registeredDevice = MTAPDevice(
                            null, false, false,
                            deviceSN.lowercase(Locale.ROOT),
                            docData["fixed_amount"].toString(),
                            docData["category_id"].toString(),
                            docData["category_description"].toString()
                        )

                        if (deviceName != "") {
                            MTAPService.registeredDevicesHashMap[deviceName] = registeredDevice
                            if( MTAPService.isCheckoutMode ){
                                hvm.checkoutCategoryDesc.value = docData["category_description"].toString()
                                hvm.checkoutFixedAmount.value =  docData["fixed_amount"].toString()
                                hvm.checkoutFinalAmount.value =  docData["fixed_amount"].toString()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Posts a device update to Mohid with this hub's id and the message "mTAP device disconnected
     * [sn]".
     */
    private fun sendDeviceNotificationMohid( sn:String?){
        val deviceUpdate: MutableMap<String, String> = HashMap()
        deviceUpdate["device_id"] = hvm.deviceId.value
        deviceUpdate["device_type"] = "mtap"
        val alertMessage = "mTAP device disconnected [" + sn + "]"
        deviceUpdate["message_body"] = alertMessage

        mohidConnector!!.mohidPostData(deviceUpdate, MyMV.TRANSTYPE_DEVICE_UPDATE.code, 120000, 0)
    }

    /**
     * Records the previous scan's count before clearing, so numberOfDevicesFound keeps the old
     * number until the next SERVICE_MESSAGE_REFRESH sets the new one.
     */
    fun manualRefreshMTapDeviceList( sourceType:Int){
        hvm.numberOfDevicesFound.value = MTAPService.discoveredDevices.size
        MTAPService.discoveredDevices.clear()
        mtapService?.refreshMTapDeviceList( sourceType)
    }

    /**
     * Writes the current time to mhub/<deviceId>/HeartBeats/recent. An existing document is
     * updated, otherwise it is created with set. The log line follows issuing the write, not its
     * completion.
     */
    fun updateHeartBeat() {
        val deviceId = hvm.deviceId.value

        val map = hashMapOf("last_heartbeat" to Timestamp.now() )

        try {
            val docRef = db.collection("mhub").document(deviceId).collection("HeartBeats").document("recent")

            docRef.get().addOnSuccessListener { doc ->
                if (doc.exists()) {
                    docRef.update( map)
                } else {
                    docRef.set(map)
                }
                Log.d("FHD_DBG", "HB time updated")
            }.addOnFailureListener {
                Log.d("FHD_DBG", "HB time update failed: " + it.message.toString())
            }
        } catch (e: Exception) {
            Log.d("FHD_DBG", "HB time update exception: " + e.message.toString())
        }
    }
}
