/*
 * Drives a card-reader device from the mtusdk library for payments, device configuration and NFC
 * tags, and reports back to a delegate. Callers start work through public methods such as
 * connectDevice, startTransaction, requestPAN or nfcWriteTag, and the device answers
 * asynchronously through OnEvent, OnProgress and OnResult. OnEvent forwards messages, card data,
 * connection changes and reset notices to the delegate and shows selection dialogs. It also
 * advances an NFC state machine held in mNFCState, where each tag response triggers the next
 * command. File transfers record mFileTransferMode so the configuration callbacks can label
 * progress and results, and a FallbackManager, when one exists, also sees each event after it is
 * handled here.
 */
package com.gallenex.mtap.mtap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.gallenex.mtap.forte.CustomizedSettings;
import com.gallenex.mtap.forte.FallbackManager;
import com.gallenex.mtap.forte.IFallbackAdapter;
import com.gallenex.mtap.forte.MTNdef;
import com.gallenex.mtap.forte.MTNdefRecord;
import com.gallenex.mtap.forte.MTParser;
import com.gallenex.mtap.utils.IMohidPaymentInterface;
import com.syvivia.mobile.android.mtusdk.BarCodeFormat;
import com.syvivia.mobile.android.mtusdk.BarCodeRequest;
import com.syvivia.mobile.android.mtusdk.BarCodeType;
import com.syvivia.mobile.android.mtusdk.BaseData;
import com.syvivia.mobile.android.mtusdk.ConnectionState;
import com.syvivia.mobile.android.mtusdk.DeviceType;
import com.syvivia.mobile.android.mtusdk.DirectoryEntry;
import com.syvivia.mobile.android.mtusdk.EMVLanguage;
import com.syvivia.mobile.android.mtusdk.EnhancedInputRequest;
import com.syvivia.mobile.android.mtusdk.EventType;
import com.syvivia.mobile.android.mtusdk.IConfigurationCallback;
import com.syvivia.mobile.android.mtusdk.IData;
import com.syvivia.mobile.android.mtusdk.IDevice;
import com.syvivia.mobile.android.mtusdk.IDeviceConfiguration;
import com.syvivia.mobile.android.mtusdk.IDeviceControl;
import com.syvivia.mobile.android.mtusdk.IEventSubscriber;
import com.syvivia.mobile.android.mtusdk.IResult;
import com.syvivia.mobile.android.mtusdk.ITransaction;
import com.syvivia.mobile.android.mtusdk.ImageData;
import com.syvivia.mobile.android.mtusdk.ImageType;
import com.syvivia.mobile.android.mtusdk.InputRequest;
import com.syvivia.mobile.android.mtusdk.NFCData;
import com.syvivia.mobile.android.mtusdk.NFCDataBuilder;
import com.syvivia.mobile.android.mtusdk.NFCEvent;
import com.syvivia.mobile.android.mtusdk.NFCEventBuilder;
import com.syvivia.mobile.android.mtusdk.NFCRAPDUData;
import com.syvivia.mobile.android.mtusdk.PANRequest;
import com.syvivia.mobile.android.mtusdk.PINData;
import com.syvivia.mobile.android.mtusdk.PINDataBuilder;
import com.syvivia.mobile.android.mtusdk.PINRequest;
import com.syvivia.mobile.android.mtusdk.PaymentMethod;
import com.syvivia.mobile.android.mtusdk.Result;
import com.syvivia.mobile.android.mtusdk.StatusCode;
import com.syvivia.mobile.android.mtusdk.Transaction;
import com.syvivia.mobile.android.mtusdk.TransactionBuilder;
import com.syvivia.mobile.android.mtusdk.TransactionStatus;
import com.syvivia.mobile.android.mtusdk.TransactionStatusBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves three callback roles at once: IEventSubscriber delivers device events to OnEvent,
 * IConfigurationCallback receives transfer progress, results and MAC requests, and
 * IFallbackAdapter supplies OnUseChipReader, OnUseMSR, OnTryAgain and OnSignatureCaptureRequested,
 * which restart or extend the current transaction.
 */
public class MTAPForteEmvController implements IEventSubscriber, IConfigurationCallback, IFallbackAdapter
{
    private static final String TAG = MTAPForteEmvController.class.getSimpleName();

    // Device and Transaction Objects
    private IDevice mDevice = null;
    /**
     * Holds the transaction passed to startTransaction, or a fresh Transaction created in OnEvent
     * when the device reports that it began one itself. The fallback handlers change its payment
     * methods and restart it, so they need it to be non-null.
     */
    private Transaction mTransaction;


    /**
     * Set true by deviceReset and by an OperationStatus event containing operation_done,1F01. It
     * is cleared only when a ConnectionState event finds the device connected, so it stays true
     * from the reset until the next connected event.
     */
    public Boolean frteEmvResetting = false;
    // Hardware Configuration Controllers
    protected String mGetFileName = "";

    // Payment Controllers
    protected PANRequest mPANRequest = null;
    /**
     * Copied from startTransaction. When true, OnSignatureCaptureRequested asks the device for a
     * signature, and so does a SignatureCaptureRequested status when there is no fallback manager.
     */
    protected boolean mGetSignatureFromDevice = false;

    // Fallback Manager
    protected FallbackManager mFallbackManager = null;

    // Non-Displaying Device Indicator
    protected boolean mNonDisplayDevice = false;
    /**
     * Set just before each asynchronous image, file or firmware transfer so OnProgress and
     * OnResult know which operation they are reporting; OnResult puts it back to NONE. Only one
     * value is held, so starting a second transfer before the first result arrives relabels the
     * first transfer's callbacks.
     */
    protected FileTransferMode mFileTransferMode = FileTransferMode.NONE;
    /**
     * Index of the Classic sector whose read response is expected next; processNFCData sets it to
     * 0 and each response in a Classic read state increments it.
     */
    private int mReadSector;
    /**
     * Sector given to the last nfcClassicWriteTag call, kept so the write-done message in
     * processNFCResponse can name it.
     */
    private int mWriteSector;
    // Local Class
    private CustomizedSettings mCustomizedSettings;
    // NFC Controllers
    private NFCState mNFCState = NFCState.NONE;
    /**
     * Records parsed from the most recent fast read of an Ultralight-type tag. nfcWriteTag copies
     * them ahead of the new records when appendExisting is true; the field stays null until a fast
     * read parses a message.
     */
    private List<MTNdefRecord> mNDEFRecords = null;
    /**
     * Private copy of the NDEF message being written, which writeNDEFBlock slices into four bytes
     * per tag page.
     */
    private byte[] mNDEFBytes = null;
    /**
     * Index of the next four-byte block to write. writeNDEFMessage sets it to 1 because it writes
     * block 0 itself, and each write response uses the current value and then increments it.
     */
    private int mNDEFBlock = 0;
    /**
     * Passed as the second argument of the final command in each read chain: the fast read, the
     * last Classic sector read and the DESFire data read. writeNDEFBlock passes its isLastBlock
     * flag in that same position.
     */
    public boolean mNFCReadOnlyMode = true;
    /**
     * Handed to the delegate with each disconnected event. disconnectDevice stores the caller's
     * choice before closing, and deviceReset sets it to true.
     */
    private boolean reconnect = true;

    /**
     * One hex string per Classic sector read, in read order, created fresh when a Classic tag's
     * UID arrives. A sector whose response is missing or encrypted adds nothing, so list positions
     * match sector numbers only when every read succeeds.
     */
    private List<String> mClassicNFCData = null;

    /**
     * Six-byte key written as twelve hex digits; every command built by writeClassicNFCData places
     * it straight after the parameter bytes and before the sector data.
     */
    private final String CLASSIC_KEY_A = "FFFFFFFFFFFF";      // Develop With caution
    private final String CLASSIC_KEY_B = "FFFFFFFFFFFF";

    // Key A per sector
    private String [] ClassicKeyA =
            {"FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF"
                    ,
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF"
            };

    /**
     * Same shape as ClassicKeyA; only sector 5 of the 1K read chain uses it, together with a
     * different parameter byte in the read command.
     */
    private String [] ClassicKeyB =
            {"FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF",
                    "FFFFFFFFFFFF", "FFFFFFFFFFFF"
            };

    /**
     * Keeps the given device, which may be null. Methods that go through getDevice check for null,
     * but getDeviceControl and getDeviceConfiguration call through mDevice directly. Without a
     * device, the paths that use them end in their catch blocks, and executeConfigurationAction,
     * which has no catch, requires a device.
     */
    public MTAPForteEmvController(IDevice d) {
        mCustomizedSettings =  new CustomizedSettings();
        mDevice = d;
    }

    /**
     * Receives display messages, card data, connection changes and reset notices from OnEvent.
     * OnEvent calls it without a null check, so setDelegate must run before events arrive;
     * otherwise those events end in OnEvent's empty catch and skip the fallback manager.
     */
    IMohidPaymentInterface delegate;
    private Context mContext;
    /**
     * Needed before getAssetsData, getDataFromURI and the selection dialogs, which all read
     * mContext. The dialogs also need a context that is able to show an AlertDialog.
     */
    public void setContext(Context context) { mContext = context; }
    public void setDelegate(IMohidPaymentInterface delegate) {
        this.delegate = delegate;
    }
    /**
     * Returns whichever transaction is current, which may be one OnEvent created for a transaction
     * the device started itself.
     */
    public ITransaction getTransaction() {
        return this.mTransaction;
    }


    // Device Controllers
    public void setDevice(IDevice d) {
        mDevice = d;
    }

    public IDevice getDevice() {
        return mDevice;
    }

    public IDeviceControl getDeviceControl() {
        return mDevice.getDeviceControl();
    }

    public IDeviceConfiguration getDeviceConfiguration() {
        return mDevice.getDeviceConfiguration();
    }

    public CustomizedSettings getCustomizedSettings() { return mCustomizedSettings; }

    /**
     * Returns the live list that the Classic read chain fills, not a copy. It is complete once
     * mNFCState reaches CLASSIC_1K_READY or CLASSIC_4K_READY, and it is replaced when the next
     * Classic tag's UID arrives.
     */
    public List<String> getClassicNFCData() {
        return mClassicNFCData;
    }

    /**
     * Removes this subscriber before adding it again, so each call starts from no registration for
     * this object; connectDevice and startTransaction both call it.
     */
    private void subscribeAll() {
        IDevice device = getDevice();
        if (device != null) {
            device.unsubscribeAll(this);
            device.subscribeAll(this);
        }
    }

    /**
     * Returns false when there is no device.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        IDevice device = getDevice();
        if (device != null) {
            isConnected = device.getConnectionState() == ConnectionState.Connected;
        }
        return isConnected;
    }

    /**
     * Returns true when there is no device. A device in any state other than Connected or
     * Disconnected makes both isConnected and isDisconnected return false.
     */
    public boolean isDisconnected() {
        boolean isDisconnected = true;
        IDevice device = getDevice();
        if (device != null) {
            isDisconnected = device.getConnectionState() == ConnectionState.Disconnected;
        }
        return isDisconnected;
    }

    // API Methods
    public void connectDevice() {
        // Subscribes before opening so that connection events raised by open reach OnEvent. Any
        // exception, including one from a null device, is only logged.
        try {
            subscribeAll();
            IDeviceControl deviceControl = getDeviceControl();

            if (deviceControl != null) {
                deviceControl.open();
            }
        } catch (Exception e) {
            Log.d("FHD_DBG", "Exception");
        }

    }

    /**
     * Stores the reconnect flag before close so that the disconnected event which follows carries
     * it to the delegate. With no device control the flag is left unchanged, and exceptions are
     * dropped.
     */
    public void disconnectDevice(boolean reconnect) {
        try {
            IDeviceControl deviceControl = getDeviceControl();

            if (deviceControl != null) {
                this.reconnect = reconnect;
                deviceControl.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a whole asset into a byte array sized by available(). Returns null if any step throws,
     * which includes a missing asset and a null mContext.
     */
    public byte [] getAssetsData(String File_Name) {

        byte [] data = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            InputStream inputStream = assetManager.open(File_Name);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            data = new byte[inputStream.available()];
            dataInputStream.readFully( data );

            dataInputStream.close();

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return data;
    }



    /**
     * True only when a transaction exists and its payment methods include ManualEntry.
     */
    public boolean isManualEntryTransaction() {
        boolean isManualEntryTransaction = false;
        if (mTransaction != null) {
            List<PaymentMethod> paymentMethods = mTransaction.PaymentMethods();
            if (paymentMethods != null) {
                if (paymentMethods.contains(PaymentMethod.ManualEntry)) {
                    isManualEntryTransaction = true;
                }
            }
        }
        return isManualEntryTransaction;
    }

    /**
     * A null transaction is ignored entirely. Otherwise the method records the transaction, the
     * signature choice and the NFC state, drops any previous fallback manager and builds a new one
     * only when useFallback is true, then subscribes and asks the device to start. The started
     * message is sent only when the device accepts.
     */
    public void startTransaction(Transaction t, boolean getSignatureFromDevice, boolean useFallback) {
        if (t != null) {
            mTransaction = t;
            mGetSignatureFromDevice = getSignatureFromDevice;

            // Sets the NFC state to ENABLED only when the methods include NFC; otherwise mNFCState
            // keeps whatever the previous tag activity left.
            if (t.PaymentMethods() != null && t.PaymentMethods().contains(PaymentMethod.NFC)) {
                mNFCState = NFCState.ENABLED;
            }

            mFallbackManager = null;
            if (useFallback) {
                // Built with this object as its adapter and with the same transaction. The
                // PreventMSRSignatureForCardWithICC flag set here is cleared again by OnUseMSR.
                mFallbackManager = new FallbackManager(this, mTransaction);
                mTransaction.setPreventMSRSignatureForCardWithICC(true);
            }

            IDevice device = getDevice();

            if (device != null) {
                String deviceName = device.getDeviceInfo().getName();

                subscribeAll();
                if (device.startTransaction(mTransaction)) {
                    sendToOutput("[Transaction Started]");
                }
            }
        }
    }

    public void cancelTransaction() {
        IDevice device = getDevice();

        if (device != null) {
            device.cancelTransaction();
        }
    }

    /**
     * Clears mPANRequest first so that the PINData event this request produces is routed to
     * processPINData rather than the PAN path.
     */
    public boolean requestPIN() {
        boolean canRequest = false;
        IDevice device = getDevice();

        if (device != null) {
            sendToOutput("Request PIN from Device");

            mPANRequest = null;
            PINRequest req = new PINRequest();
            String p = "123456789012";
            req.setPAN(p);
            canRequest = device.requestPIN(req);
        }
        return canRequest;
    }

    /**
     * Keeps the PANRequest in mPANRequest so that the resulting PINData event goes to
     * processPINDataForPANRequest. The payment-method list has only its first flag set, which
     * OnUseMSR and OnTryAgain show is the MSR position.
     */
    public boolean requestPAN() {
        boolean canRequest = false;
        IDevice device = getDevice();

        if (device != null) {
            sendToOutput("Request PAN from Device");

            mPANRequest = new PANRequest((byte) 0x3C, TransactionBuilder.GetPaymentMethods(true, false, false, false));
            PINRequest req = new PINRequest();
            req.setPINMode((byte) 1);
            req.setFormat((byte) 0);
            canRequest = device.requestPAN(mPANRequest, req);
        }
        return canRequest;
    }

    /**
     * Encodes a fixed text string as the bytes of a QR code blob and asks device control to show
     * it; the method does not wait for the device's answer.
     */
    public boolean showBarCode() {
        boolean canRequest = false;
        IDeviceControl deviceControl = getDeviceControl();

        if (deviceControl != null) {
            sendToOutput("Request show bar code");

            String barCodeBlob = "http://www.syvivia.com/";
            byte[] barCodeData = null;
            BarCodeType barCodeType = BarCodeType.QRCODE;

            barCodeData = barCodeBlob.getBytes();
            sendToOutput("Request show bar code");
            BarCodeRequest barCodeRequest = new BarCodeRequest(barCodeType, BarCodeFormat.BLOB, barCodeData);
            deviceControl.showBarCode(barCodeRequest, (byte) 0x1E, null);
        }
        return canRequest;
    }

    /**
     * Starts the device's bar code reader with the caller's type byte; any scan result has to
     * arrive later through OnEvent.
     */
    public boolean scanBarCode(byte barCodeType) {
        boolean canRequest = false;
        IDeviceControl deviceControl = getDeviceControl();

        if (deviceControl != null) {
            sendToOutput("Request scan bar code");
            deviceControl.startBarCodeReader((byte) 0, barCodeType);
        }
        return canRequest;
    }

    /**
     * Reads the image bytes through getDataFromURI and sends them as a bitmap. An unreadable URI
     * yields null data, and then nothing is sent or reported.
     */
    public void showBitmap(Uri uri) {
        try {
            byte [] bitmapData = getDataFromURI(uri);

            if (bitmapData != null) {
                IDeviceControl deviceControl = getDeviceControl();
                if (deviceControl != null) {
                    sendToOutput("Request show bitmap");
                    deviceControl.showImage(new ImageData(ImageType.BITMAP, bitmapData), (byte) 0x1E);
                }
            }
        } catch (Exception e) {
            sendToOutput("Send Image Failed: " + e.getMessage());
        }
    }

    /**
     * Returns whatever the device reports for accepting the request, and false when there is no
     * device.
     */
    public boolean requestSignature() {
        boolean canRequest = false;
        IDevice device = getDevice();

        if (device != null) {
            sendToOutput("Request Signature from Device");
            canRequest = device.requestSignature();
        }
        return canRequest;
    }

    /**
     * Builds the two-byte payload that the selection dialogs use: byte 0 is 0 for a choice or 1
     * for cancel, and byte 1 is the chosen index. Picking the third item sends {0x00, 0x02};
     * cancel sends {0x01, 0x00}.
     */
    public void sendSelection(byte messageId, byte selection) {
        IDevice device = getDevice();

        if (device != null) {
            byte [] selectionBytes = new byte[2];
            selectionBytes[0] = messageId;
            selectionBytes[1] = selection;
            BaseData selectionData = new BaseData(selectionBytes);
            device.sendSelection(selectionData);
        }
    }

    /**
     * Wraps the caller's bytes unchanged and does nothing when there is no device.
     */
    public void sendAuthorization(byte [] authorization) {
        IDevice device = getDevice();

        if (device != null) {
            BaseData data = new BaseData(authorization);
            device.sendAuthorization(data);
        }
    }

    /**
     * Sets frteEmvResetting and reconnect before the reset call so the connection and status
     * events the reset produces already see them. The delegate therefore receives reconnect as
     * true with the disconnect.
     */
    public void deviceReset() {
        try {
            IDeviceControl deviceControl = getDeviceControl();

            if (deviceControl != null) {
                frteEmvResetting = true;
                reconnect = true;
                deviceControl.deviceReset();
            }
        } catch (Exception e) {
        }
    }

    // Hardware Configuration API Methods
    public void sendImage(byte imageId, Uri uri) {
        try {
            byte [] imageData = getDataFromURI(uri);

            if (imageData != null) {
                IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();
                if (deviceConfiguration != null) {
                    mFileTransferMode = FileTransferMode.SEND_IMAGE;
                    sendToOutput("Sending Data for Image " + imageId +  " ... ");
                    deviceConfiguration.sendImage(imageId, imageData, this);
                }
            }
        } catch (Exception e) {
            sendToOutput("Send Image Failed: " + e.getMessage());
        }
    }

    /**
     * Selects which stored image ID the device displays. The call is synchronous, and only
     * failures are reported.
     */
    public void setDisplayImage(byte displayImageId) {
        try {
            IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();
            if (deviceConfiguration != null) {
                sendToOutput("Set Display Image ID to " + displayImageId);
                deviceConfiguration.setDisplayImage(displayImageId);
            }
        } catch (Exception e) {
            sendToOutput("Set Display Image Failed: " + e.getMessage());
        }
    }

    /**
     * Shows a stored image by ID through device control rather than through configuration.
     */
    public void showImage(byte displayImageId) {
        try {
            IDeviceControl deviceControl = getDeviceControl();
            if (deviceControl != null) {
                sendToOutput("Showing Image " + displayImageId);
                deviceControl.showImage(displayImageId);
            }
        } catch (Exception e) {
            sendToOutput("Set Display Image Failed: " + e.getMessage());
        }
    }

    public void displayMessage(byte messageIndex, byte position) {
        try {
            IDeviceControl deviceControl = getDeviceControl();
            if (deviceControl != null) {
                sendToOutput("Request Display Message ID: " + messageIndex);
                deviceControl.displayMessage(messageIndex, (byte)0);
            }
        } catch (Exception e) {
            sendToOutput("Request Display Message Failed: " + e.getMessage());
        }
    }

    /**
     * Turns a documents-provider URI into a file path by taking the part of the document ID after
     * the first colon and looking it up as an _ID among external images. For an ID of image:42 it
     * queries _ID = 42 and returns that row's DATA column, or an empty string when no row matches.
     * An ID without a colon, or a null cursor, throws to the caller.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String wholeID = DocumentsContract.getDocumentId(contentUri);
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);

        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }

        cursor.close();
        return filePath;
    }

    /**
     * Converts the hex ID to bytes for the device and records FILE_ plus the hex text as the name
     * that writeFile uses when OnResult reports success; for 0A the saved file is FILE_0A.
     */
    public void getFile(String hexFileId) {
        try {
            IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();

            if (deviceConfiguration != null) {
                mFileTransferMode = FileTransferMode.GET_FILE;
                mGetFileName = "FILE_" + hexFileId;
                sendToOutput("Get File [" + hexFileId + "]");
                deviceConfiguration.getFile(MTParser.getByteArrayFromHexString(hexFileId), this);
            }
        } catch (Exception e) {
            sendToOutput("Get File Failed: " + e.getMessage());
        }
    }

    /**
     * Reads the file bytes before choosing a mode, so an unreadable URI leaves mFileTransferMode
     * unchanged and sends nothing.
     */
    public void sendFile(String hexFileId, Uri uri) {
        try {
            byte [] fileData = getDataFromURI(uri);

            if (fileData != null) {
                IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();

                if (deviceConfiguration != null) {
                    mFileTransferMode = FileTransferMode.SEND_FILE;
                    sendToOutput("Sending File ... ");
                    deviceConfiguration.sendFile(MTParser.getByteArrayFromHexString(hexFileId), fileData, this);
                }
            }
        } catch (Exception e) {
            sendToOutput("Send File Failed: " + e.getMessage());
        }

    }

    /**
     * Strips newlines, carriage returns, tabs and spaces so that a wrapped hex dump can be passed
     * in; after stripping, a 1K sector needs 128 hex digits. The device null check here also
     * covers the mDevice calls inside writeClassicNFCData.
     */
    public void nfcClassicWriteTag(int Sector, String data) {

        if (getDevice() != null) {
            mWriteSector = Sector;
            sendToOutput("[Classic NFC Write Sector (" + mWriteSector + ") :");
            sendToOutput(data + "]");

            data = data.replace("\n", "");
            data = data.replace("\r", "");
            data = data.replace("\t", "");
            data = data.replace(" ", "");

            // writeClassicNFCData checks the resulting bytes for length, sector range and state,
            // and any rejection is reported only as a generic Bad Data message.
            byte[] Classic1K_DataBytes = MTParser.getByteArrayFromHexString(data);

            if (!writeClassicNFCData(mWriteSector, Classic1K_DataBytes)) {
                sendToOutput("[Classic NFC Write Sector (" + mWriteSector + ") : Bad Data]");
            }
        }
    }

    /**
     * Accepts a write only after a full Classic read has left the state at CLASSIC_1K_READY or
     * CLASSIC_4K_READY. 1K tags allow sectors 0 to 15 with 64 bytes; 4K tags allow sectors 0 to 31
     * with 64 bytes and 32 to 39 with 256 bytes. Returns true once the command is sent, before the
     * tag answers.
     */
    private boolean writeClassicNFCData(int startSector, byte nfcData[])
    {
        if (nfcData == null)
            return false;

        int nfcDataLen = nfcData.length;

        if (startSector < 0)
            return false;

        if (mNFCState == NFCState.CLASSIC_1K_READY) {
            if (startSector >= 16)// BLOCKS 64
                return false;
            if (nfcDataLen != 64)
                return false;
        }
        else if (mNFCState == NFCState.CLASSIC_4K_READY) {
            if (startSector >= 40)
                return false;
            // Sectors 32 to 39 of a 4K tag are four times larger, so they need 256 bytes; for
            // example, sector 33 with 64 bytes is rejected.
            if (startSector >= 32) {
                if (nfcDataLen != 256)
                    return false;
            }
            else {
                if (nfcDataLen != 64)
                    return false;
            }
        }
        else
            return false;

        String hexNFCData = MTParser.getHexString(nfcData);

        sendToOutput("[NFC writeClassicNFCData started...]");
        sendToOutput("[NFC writeClassicNFCData=" + hexNFCData + "]");

        // The write state makes the next NFCResponse report completion and return to READY.
        // Because READY is not a Classic ready state, a further Classic write needs a fresh read.
        if (mNFCState == NFCState.CLASSIC_1K_READY)
            mNFCState = NFCState.CLASSIC_1K_WRITE;
        else if (mNFCState == NFCState.CLASSIC_4K_READY)
            mNFCState = NFCState.CLASSIC_4K_WRITE;

        // Sector 0 drops the first 32 hex digits, which is the first 16-byte block, so only 48
        // bytes are sent, and it uses a different first parameter byte. Each command is A0, the
        // sector as one hex byte, three parameter bytes, CLASSIC_KEY_A and then the data.
        if (startSector == 0) {
            hexNFCData = hexNFCData.substring(32, hexNFCData.length());
            String cmd = "A0" + MTParser.getHexString(new byte[] { (byte) startSector }) + "010300"
                    + CLASSIC_KEY_A + hexNFCData;
            sendToOutput("[Classic Write Sector (" + startSector + ") Command=" + cmd + "]");
            mDevice.sendClassicNFCCommand(new BaseData(cmd), true, false);
        }
        else if (startSector <= 31) {
            String cmd = "A0" + MTParser.getHexString(new byte[] { (byte) startSector }) + "000300"
                    + CLASSIC_KEY_A + hexNFCData;
            sendToOutput("[Classic Write Sector (" + startSector + ") Command=" + cmd + "]");
            mDevice.sendClassicNFCCommand(new BaseData(cmd), true, false);
        }
        else if (startSector <= 39) {
            String cmd = "A0" + MTParser.getHexString(new byte[] { (byte) startSector }) + "000F00"
                    + CLASSIC_KEY_A + hexNFCData;
            sendToOutput("[Classic Write Sector (" + startSector + ") Command=" + cmd + "]");
            mDevice.sendClassicNFCCommand(new BaseData(cmd), true, false);
        }
        return true;
    }

    /**
     * Builds a new NDEF message from the existing records (optional), a text record and a URI
     * record, in that order, and writes it to an Ultralight-type tag. A null text or uri leaves
     * that record out. Failures, including a uriIndex outside URI_MAP, are reported through
     * sendToOutput.
     */
    public void nfcWriteTag(String text, int uriIndex, String uri, boolean appendExisting) {
        try {
            if (getDevice() != null) {
                List<MTNdefRecord> recordList = new ArrayList<MTNdefRecord>();

                // Copies the records from the last fast read so they are written again ahead of
                // the new ones; if no read has parsed records, only the new records are written.
                if (appendExisting && mNDEFRecords != null) {
                    for (int i = 0; i < mNDEFRecords.size(); i++) {
                        recordList.add(mNDEFRecords.get(i));
                    }
                }

                if (text != null) {
                    sendToOutput("[NFC Write TAG] Text Record: " + text);

                    byte[] textBytes = text.getBytes();

                    if (textBytes != null) {
                        // Payload layout is a status byte, two language bytes and then the text,
                        // and the status byte's value of 2 is the language code length in the NDEF
                        // Text record layout. With the text Hi the payload is 02 65 6E 48 69, five
                        // bytes.
                        byte[] payload = new byte[3 + textBytes.length];
                        payload[0] = 0x02; // Status Byte
                        payload[1] = 0x65; // en Code
                        payload[2] = 0x6E;
                        System.arraycopy(textBytes, 0, payload, 3, textBytes.length);

                        MTNdefRecord record = MTNdefRecord.createTextRecord(payload);
                        recordList.add(record);
                    }
                }

                if (uri != null) {
                    sendToOutput("[NFC Write TAG] URI Record: " + MTNdefRecord.URI_MAP[uriIndex] + uri);

                    byte[] uriBytes = uri.getBytes();

                    if (uriBytes != null) {
                        // Payload is the prefix index byte followed by the rest of the URI; the
                        // log line above prints the URI_MAP prefix for that index joined to the
                        // rest.
                        byte[] payload = new byte[1 + uriBytes.length];
                        payload[0] = (byte) uriIndex;
                        System.arraycopy(uriBytes, 0, payload, 1, uriBytes.length);

                        MTNdefRecord record = MTNdefRecord.createUriRecord(payload);
                        recordList.add(record);
                    }
                }
                byte[] ndefMessage = MTNdef.BuildNDEFMessage(recordList);
                if (ndefMessage != null) {
                    // Converted to hex and back only so that one terminator byte can be appended
                    // after the message.
                    String nfcData = MTParser.getHexString(ndefMessage);
                    nfcData += "FE"; // append terminator
                    sendToOutput("nfcData=" + nfcData);
                    // The write starts only when mNFCState is READY, meaning a fast read or an NFC
                    // failure event came first. Otherwise writeNDEFMessage returns false, and
                    // nothing is written or reported.
                    writeNDEFMessage(MTParser.getByteArrayFromHexString(nfcData));
                }
            }
        } catch (Exception e) {
            sendToOutput("NFC Write Tag Failed: " + e.getMessage());
        }
    }

    /**
     * Rejects null or empty messages and any state other than READY, copies the message, and
     * writes block 0 directly. The remaining blocks follow, one per NFCResponse received in the
     * WRITE state.
     */
    private boolean writeNDEFMessage(byte ndefMessage[])
    {
        if (ndefMessage == null)
            return false;

        if (ndefMessage.length < 1)
            return false;

        if (mNFCState != NFCState.READY)
            return false;

        sendToOutput("[NFC writeNDEFMessage started...]");
        sendToOutput("[NFC writeNDEFMessage=" + MTParser.getHexString(ndefMessage) + "]");

        int totalLen = ndefMessage.length;

        mNDEFBytes = new byte[totalLen];
        System.arraycopy(ndefMessage, 0, mNDEFBytes, 0, totalLen);

        mNDEFBlock = 1;
        writeNDEFBlock(0);
        return true;
    }

    /**
     * Sends block i, the four message bytes starting at offset i*4, to tag page i+4, so block 0
     * lands on page 4. Returns false when the offset is past the end, which processNFCResponse
     * treats as the end of the write.
     */
    private boolean writeNDEFBlock(int i)
    {
        if (mNDEFBytes != null) {
            int totalLen = mNDEFBytes.length;
            int k = i * 4;

            sendToOutput("[NFC writeNDEFBlock i=" + i + " Len=" + totalLen + "]");

            if (k < totalLen) {
                // Six bytes: the command, the page number and up to four data bytes. A final
                // partial block leaves its unused positions as zero, so a 10-byte message writes
                // bytes 8 and 9 to page 6 followed by two zero bytes.
                byte[] nfcData = new byte[6];
                int l = 0;

                int pageNum = i + 4;

                nfcData[l++] = (byte) 0xA2; // Ultralight Write Command
                nfcData[l++] = (byte) pageNum;

                if (k < totalLen)
                    nfcData[l++] = mNDEFBytes[k++];
                if (k < totalLen)
                    nfcData[l++] = mNDEFBytes[k++];
                if (k < totalLen)
                    nfcData[l++] = mNDEFBytes[k++];
                if (k < totalLen)
                    nfcData[l++] = mNDEFBytes[k++];

                String hexBlock = MTParser.getHexString(nfcData);
                sendToOutput("[NFC Write Page=" + pageNum + " Data=" + hexBlock + "]");

                mNFCState = NFCState.WRITE;

                // True when this block used the last message byte. For 10 bytes that is block 2,
                // and the following response calls this method with block 3, which returns false.
                boolean isLastBlock = (k >= totalLen);

                mDevice.sendNFCCommand(new BaseData(hexBlock), isLastBlock, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the firmware image and marks UPDATE_FIRMWARE before the call so that its progress and
     * result are labelled. A failed read sends nothing.
     */
    public void updateFirmware(Uri uri) {
        try {
            byte [] data = getDataFromURI(uri);

            if (data != null) {
                IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();
                if (deviceConfiguration != null) {
                    mFileTransferMode = FileTransferMode.UPDATE_FIRMWARE;
                    sendToOutput("Updating Firmware ... ");
                    deviceConfiguration.updateFirmware(1, data, this);
                }
            }
        } catch (Exception e) {
            sendToOutput("Update Firmware Failed: " + e.getMessage());
        }
    }

    /**
     * Unlike the transfers, the challenge token comes back directly from the call, so no callback
     * mode is set.
     */
    public void getChallenge(String challenge) {
        try {
            IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();
            if (deviceConfiguration != null) {
                sendToOutput("Get Challenge [" + challenge + "]");
                byte [] response = deviceConfiguration.getChallengeToken(MTParser.getByteArrayFromHexString(challenge));
                if (response != null) {
                    sendToOutput("Challenge Token=" + MTParser.getHexString(response));
                }
            }
        } catch (Exception e) {
            sendToOutput("Set Display Image Failed: " + e.getMessage());
        }
    }

    /**
     * Actions 0 and 2 return data at once and log it; actions 1 and 3 pass this object as the
     * callback and log the boolean the call returns. Any other action does nothing.
     * mFileTransferMode stays NONE here, so OnProgress and OnResult print nothing for these calls.
     */
    public void executeConfigurationAction(int action, byte keyId, byte [] cipheredKey) {
        IDeviceConfiguration deviceConfiguration = getDeviceConfiguration();

        if (deviceConfiguration != null) {
            if (action == 0) { // Get Configuration
                byte [] data = deviceConfiguration.getConfigInfo(keyId, cipheredKey);
                if (data != null) {
                    sendToOutput("Get Configuration Response: " + MTParser.getHexString(data));
                }
            } else if (action == 1) { // Set Configuration
                boolean result = deviceConfiguration.setConfigInfo(keyId, cipheredKey, this);
                sendToOutput("Set Configuration Response: " + result);
            } else if (action == 2) { // Get Key Info
                byte [] data = deviceConfiguration.getKeyInfo(keyId, cipheredKey);
                if (data != null) {
                    sendToOutput("Get Key Info Response: " + MTParser.getHexString(data));
                }
            } else if (action == 3) { // Update Key Info
                boolean result = deviceConfiguration.updateKeyInfo(keyId, cipheredKey, this);
                sendToOutput("Update Key Info Response: " + result);
            }
        }
    }

    /**
     * Reports progress labelled by the pending transfer mode; in NONE, progress is ignored.
     */
    @Override
    public void OnProgress(int i)
    {
        switch (mFileTransferMode) {
        case NONE:
            break;
        case SEND_IMAGE:
            sendToOutput("Send Image Progress: " + i);
            break;
        case SEND_FILE:
            sendToOutput("Send File Progress: " + i);
            break;
        case GET_FILE:
            sendToOutput("Get File Progress: " + i);
            break;
        case UPDATE_FIRMWARE:
            sendToOutput("Update Firmware Progress: " + i);
            break;
        }
    }

    /**
     * Writes the data to the public Downloads directory under mGetFileName and replaces any
     * existing file with that name. Returns false and reports the message when any step throws.
     */
    protected boolean writeFile(String fileName, byte [] data) {
        boolean success = false;

        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mGetFileName);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(data);
                outputStream.flush();
            }
            success = true;
        } catch (Exception e) {
            sendToOutput("Write File Exception: " + e.getMessage());
        }

        return success;
    }

    /**
     * Reports the status for the pending transfer. Only a successful GET_FILE saves data, and a
     * failed save is reported by writeFile itself.
     */
    @Override
    public void OnResult(StatusCode sc, byte [] data) {
        switch (mFileTransferMode) {
        case NONE:
            break;
        case SEND_IMAGE:
            sendToOutput("Send Image Result: " + sc);
            break;
        case SEND_FILE:
            sendToOutput("Send File Result: " + sc);
            break;
        case GET_FILE:
            sendToOutput("Get File Result: " + sc);
            if (sc == StatusCode.SUCCESS) {
                boolean result = writeFile(mGetFileName, data);

                if (result)
                    sendToOutput("Saved to File: " + mGetFileName);
            }
            break;
        case UPDATE_FIRMWARE:
            sendToOutput("Update Firmware Result: " + sc);
            break;
        }

        // Reset after every result, so a later callback for work started without a mode is not
        // given the label of a finished transfer.
        mFileTransferMode = FileTransferMode.NONE;
    }

    /**
     * Always answers UNAVAILABLE, because this object computes no MAC.
     */
    @Override
    public IResult OnCalculateMAC(byte keyId, byte [] macData) {
        return new Result(StatusCode.UNAVAILABLE);
    }

    /**
     * Reads a content URI through the content resolver and treats any other scheme as a local file
     * path. Returns null for a null URI, a stream that cannot be opened, a null scheme or a read
     * failure; errors are only printed.
     */
    protected byte [] getDataFromURI(Uri uri) {
        byte [] data = null;

        if (uri != null) {
            try {
                if (uri.getScheme().equals("content")) {
                    InputStream inputStream = null;
                    try {
                        inputStream = mContext.getContentResolver().openInputStream(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (inputStream != null) {
                        data = readDataFromInputStream(inputStream);
                    }
                } else {
                    File selectedFile = new File(uri.getPath());
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(selectedFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (inputStream != null) {
                        data = readDataFromInputStream(inputStream);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Returns null on an IOException and discards any bytes already read.
     */
    protected byte [] readDataFromInputStream(InputStream is) {
        try (is) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads one byte at a time until end of stream; the stream is closed either way.
            int i = is.read();
            while (i != -1) {
                 baos.write(i);
                 i = is.read();
            }

            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the raw bytes into an InputRequest and shows its title, type, choices and timeout as
     * a dialog.
     */
    protected void processInputRequest(byte [] data) {
        InputRequest request = new InputRequest(data);
        displayUserSelections(request.Title(), request.Type(), request.SelectionList(), request.Timeout());
    }

    /**
     * Works like processInputRequest for the enhanced form, whose choices are directory entries
     * with a label and an AID.
     */
    protected void processEnhancedInputRequest(byte [] data) {
        EnhancedInputRequest request = new EnhancedInputRequest(data);
        displayEnhancedUserSelections(request.Title(), request.Type(), request.EnhancedSelectionList(), request.Timeout());
    }

    /**
     * Shows the choices in a dialog and reports the user's pick to the device through
     * sendSelection. With an empty list nothing is shown and nothing is sent. For language
     * requests, each choice that EMVLanguage recognises is replaced by its name in the caller's
     * own list.
     */
    protected void displayUserSelections(String title, int type, List<String> selectionList, final long timeout) {
         int count = selectionList.size();
        if(count>0){
            if (type == InputRequest.INPUT_TYPE_LANGUAGE) {
                for (int i = 0; i < count; i++) {
                    EMVLanguage emvLanguage = EMVLanguage.GetLanguage(selectionList.get(i).getBytes());
                    if (emvLanguage != null) {
                        selectionList.set(i, emvLanguage.getName());
                    }
                }
            }
            final String[] selections = new String[selectionList.size()];

            for (int i = 0; i < selectionList.size(); i++) {
                selections[i] = selectionList.get(i);
            }

            // Created on the calling thread, so this method must run on a thread with a Looper;
            // the timeout runnable also runs on that thread.
            final Handler selectionDialogController = new Handler();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            // The Cancel and item handlers both remove the pending timeout before replying, so the
            // dismiss runnable does not fire later.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectionDialogController.removeCallbacksAndMessages(null);
                    sendSelection((byte) 1, (byte) 0); // 1: cancelled
                    dialog.dismiss();
                }
            });

            builder.setItems(selections, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    selectionDialogController.removeCallbacksAndMessages(null);
                    sendSelection((byte) 0, (byte) which); // 0: chosen
                }
            });

            final AlertDialog selectionDialog = builder.show();

            // Dismisses the dialog after timeout seconds without sending any selection; a timeout
            // of 30 gives 30000 ms.
            selectionDialogController.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectionDialog.dismiss();
                }
            }, timeout * 1000);
        }

    }

    /**
     * Lists each entry as its label and AID and appends a Cancel item at the last index. With two
     * entries, positions 0 and 1 send a choice and position 2 sends a cancel. An empty list shows
     * nothing.
     */
    protected void displayEnhancedUserSelections(String title, int type, List<DirectoryEntry> enhancedSelectionList, final long timeout) {
        if (enhancedSelectionList.size() > 0) {

            final String[] selections = new String[enhancedSelectionList.size() + 1];

            for (int i = 0; i < (enhancedSelectionList.size()); i++) {
                DirectoryEntry entry = enhancedSelectionList.get(i);
                // A null entry leaves its slot in the item array null.
                if (entry != null) {
                    selections[i] = entry.Label + " [ AID: " + entry.AID + " ]";
                }
            }
            selections[enhancedSelectionList.size()] = "Cancel";


            final Handler selectionDialogController = new Handler();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);

            builder.setItems(selections, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item; the last one is Cancel
                    selectionDialogController.removeCallbacksAndMessages(null);
                    if (which == enhancedSelectionList.size()) {
                        sendSelection((byte) 1, (byte) 0);
                    } else {
                        sendSelection((byte) 0, (byte) which);
                    }
                }
            });

            final AlertDialog selectionDialog = builder.show();
            selectionDialogController.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectionDialog.dismiss();
                }
            }, timeout * 1000);
        }
    }

    /**
     * Only for devices whose connection type is MMS, follows a PIN result with another PINRequest
     * using mode 255 and format 0; other device types get no follow-up.
     */
    private void processPINData(PINData data) {
        IDevice device = getDevice();

        if (device != null && device.getConnectionInfo().getDeviceType() == DeviceType.MMS) {
            PINRequest req = new PINRequest();
            req.setPINMode((byte) 255);
            req.setFormat((byte) 0);
            device.requestPIN(req);
        }
    }

    /**
     * Only for MMS devices, follows the PIN result of a PAN request with a new PANRequest whose
     * payment-method flags are all false, paired with a PINRequest of mode 255 and format 0.
     */
    private void processPINDataForPANRequest(PINData data) {
        IDevice device = getDevice();

        if (device != null && device.getConnectionInfo().getDeviceType() == DeviceType.MMS) {
            PANRequest panRequest = new PANRequest((byte) 0x3C, TransactionBuilder.GetPaymentMethods(false, false, false, false));
            PINRequest req = new PINRequest();
            req.setPINMode((byte) 255);
            req.setFormat((byte) 0);
            device.requestPAN(panRequest, req);
        }
    }

    /**
     * Dispatches each device event by type, then offers the same event to the fallback manager
     * when one exists. Any exception is swallowed, and an exception inside the switch also skips
     * the fallback manager for that event.
     */
    @Override
    public void OnEvent(EventType eventType, IData data)
    {
        Log.d(TAG, "OnEvent: eventType=" + eventType);

        try
        {
            switch (eventType)
            {
                case DisplayMessage:

                    // Passes the event's text and the device to the delegate for display.
                    delegate.OnMtapForteMessage(data.StringValue(), mDevice);
                    break;

                case AuthorizationRequest:
                    // Passes the event's text to the delegate as a card read, together with the
                    // device.
                    delegate.OnMtapForteCardRead(data.StringValue(), mDevice);
                    break;

                case TransactionStatus:
                    // A transaction the device started itself replaces mTransaction with a new
                    // Transaction, flagged QuickChip or not, so later handlers have an object to
                    // work with. Status values not tested here go only to the fallback manager.
                    TransactionStatus transactionStatus = TransactionStatusBuilder.GetStatusCode(data.StringValue());
                    if (transactionStatus == TransactionStatus.TransactionStartedFromDeviceQuickChip)
                    {
                        mTransaction = new Transaction();
                        mTransaction.setQuickChip(true);
                    }
                    else if (transactionStatus == TransactionStatus.TransactionStartedFromDevice)
                    {
                        mTransaction = new Transaction();
                        mTransaction.setQuickChip(false);
                    }
                    else if (transactionStatus == TransactionStatus.TryAnotherInterface)
                    {
                        // Notify user to swipe or insert card:
                        delegate.OnMtapForteMessage(data.StringValue(), mDevice);
                    }

                    else if(transactionStatus == TransactionStatus.SignatureCaptureRequested)
                    {
                        // With a fallback manager present this branch does nothing, and the event
                        // still reaches mFallbackManager.OnEvent below.
                        if (mFallbackManager == null && mGetSignatureFromDevice) {
                            requestSignature();
                        }
                    }
                    break;

                case ConnectionState:
                    // The connected case reads the device's actual state rather than the event
                    // text. For other states, only the exact text disconnected reaches the
                    // delegate, together with the stored reconnect flag.
                    if (isConnected()) {
                        frteEmvResetting = false;
                        delegate.OnForteDeviceConnected(mDevice);
                    }
                    else {
                        String connectionState = data.StringValue();
                        if (connectionState.equals("disconnected")) {
                            delegate.OnForteDeviceDisconnected(mDevice, reconnect);
                        }
                    }
                    break;

                case OperationStatus:
                    String operationStatus = data.StringValue();
                    // A status containing operation_done,1F01 marks the device as resetting and
                    // notifies the delegate; other operation statuses are ignored here.
                    if (operationStatus.contains("operation_done,1F01")) {
                        frteEmvResetting = true;
                        delegate.OnForteDeviceReset(mDevice);
                    }
                    break;

                case InputRequest:
                    sendToOutput("[InputRequest]\n");
                    byte[] inputRequestByteArray = data.ByteArray();
                    processInputRequest(inputRequestByteArray);
                    break;

                case EnhancedInputRequest:
                    sendToOutput("[EnhancedInputRequest]\n");
                    byte[] enhancedInputRequestByteArray = data.ByteArray();
                    processEnhancedInputRequest(enhancedInputRequestByteArray);
                    break;
                case PINData:
                    // Decoded for the current device type. The pending mPANRequest decides which
                    // follow-up runs, and it is cleared so that the next PINData takes the PIN
                    // path.
                    PINData pinData = PINDataBuilder.GetPINData(getDevice().getConnectionInfo().getDeviceType(), data.ByteArray());
                    if (pinData != null) {
                        if (mPANRequest != null) {
                            processPINDataForPANRequest(pinData);
                            mPANRequest = null; // Clear the pending PAN request
                        }
                        else {
                            processPINData(pinData);
                        }
                    }
                    break;

                case NFCEvent:
                    // Each tag type sets the detected state that processNFCData reads when the
                    // tag's UID arrives, which chooses the first command. The three failure events
                    // set READY, so an Ultralight-type write may start after a failure, and
                    // TagRemoved resets the state to NONE.
                    NFCEvent nfcEvent = NFCEventBuilder.GetEventValue(data.StringValue());
                    if (nfcEvent == NFCEvent.TagRemoved) {
                        mNFCState = NFCState.NONE;
                        sendToOutput("[NFCEvent: Tag Removed]");
                    }
                    else if (nfcEvent == NFCEvent.NFCMifareUltralight) {
                        mNFCState = NFCState.TAG_DETECTED;
                        sendToOutput("[NFCEvent: NFC/Mifare Ultralight]");
                    }
                    else if (nfcEvent == NFCEvent.MifareClassic1K) {
                        mNFCState = NFCState.CLASSIC_1K_DETECTED;
                        sendToOutput("[NFCEvent: NFCMifare 1K Classic]");
                    }
                    else if (nfcEvent == NFCEvent.MifareClassic4K) {
                        mNFCState = NFCState.CLASSIC_4K_DETECTED;
                        sendToOutput("[NFCEvent: NFCMifare 4K Classic]");
                    }
                    else if (nfcEvent == NFCEvent.MifareDESFire) {
                        mNFCState = NFCState.DESFIRE_DETECTED;
                        sendToOutput("[NFCEvent: NFC/Mifare DESFire]");
                    }
                    // NFC Errors
                    else if (nfcEvent == NFCEvent.Failed) {
                        mNFCState = NFCState.READY;
                        sendToOutput("[NFCEvent: Failed]");
                    }
                    else if (nfcEvent == NFCEvent.IOFailed) {
                        mNFCState = NFCState.READY;
                        sendToOutput("[NFCEvent: I/O Failed]");
                    }
                    else if (nfcEvent == NFCEvent.AuthenticationFailed) {
                        // The detail part of the event text is shown as the hex number of the
                        // block that failed authentication.
                        String hexBlock = NFCEventBuilder.GetDetail(data.StringValue());
                        mNFCState = NFCState.READY;
                        sendToOutput("[NFCEvent: Authentication Failed, Block(0x" + hexBlock + ") ]");
                    }
                    break;

                case NFCData:
                    processNFCData(data);
                    break;

                case NFCResponse:
                    processNFCResponse(data);
                    break;

                case NFCAPDUResponse:
                    processNFCAPDUResponse(data);
                    break;

                default:
                    break;
            }

            // Runs after this class's own handling, so the fallback manager sees state already
            // updated here, such as a new mTransaction.
            if (mFallbackManager != null) {
                mFallbackManager.OnEvent(eventType, data);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Handles a tag's UID by sending the first command for the tag type recorded by the last
     * NFCEvent; in any other state the UID is only reported. The new state is set before each send
     * so the response is matched to this step.
     */
    private void processNFCData(IData data)
    {
        sendToOutput("[NFCData: UID=" + data.StringValue() + "]");

        if (mNFCState == NFCState.TAG_DETECTED) {

            mNFCState = NFCState.GET_VERSION;
            // This is the command whose response processNFCResponse handles in the GET_VERSION
            // state.
            mDevice.sendNFCCommand(new BaseData("60"), false, false);
        }
        else if (mNFCState == NFCState.CLASSIC_1K_DETECTED) {

            mClassicNFCData = new ArrayList<String>();
            mReadSector = 0;
            // A Classic read command is 30, the sector as one hex byte, three parameter bytes and
            // the sector's key; for sector 0 that is 3000000300 followed by ClassicKeyA[0].
            String cmd =  "30" + MTParser.getHexString(new byte[]{ (byte)(mReadSector) }) + "000300" + ClassicKeyA[mReadSector];
            sendToOutput("[NFCResponse: Classic 1K Read Sector (" + mReadSector + ") Command=" + cmd + "]");
            mNFCState = NFCState.CLASSIC_1K_READ;
            mDevice.sendClassicNFCCommand(new BaseData(cmd), false, false);
        }
        else if (mNFCState == NFCState.CLASSIC_4K_DETECTED) {

            // 4K tags also start at sector 0 with the same command form; later 4K sectors use a
            // literal key instead of the ClassicKeyA array.
            mClassicNFCData = new ArrayList<String>();
            mReadSector = 0;
            String cmd =  "30" + MTParser.getHexString(new byte[]{ (byte)(mReadSector) }) + "000300" + ClassicKeyA[mReadSector];
            sendToOutput("[NFCResponse: Classic 4K Read Sector (" + mReadSector + ") Command=" + cmd + "]");
            mNFCState = NFCState.CLASSIC_4K_READ;
            mDevice.sendClassicNFCCommand(new BaseData(cmd), false, false);
        }
        else if (mNFCState == NFCState.DESFIRE_DETECTED) {
            sendToOutput("[Mifare DESFire - Get Version P1]");
            mNFCState = NFCState.DESFIRE_GET_VERSION_P1;
            // Starts the DESFire chain, in which each APDU response handled by
            // processNFCAPDUResponse sends the next step.
            String cmd = "90600000" + "00";
            mDevice.sendDESFireNFCCommand(new BaseData(cmd), false, false);
        }
    }

    /**
     * Advances the NFC state machine by one step for each tag response. Ultralight-type reads go
     * from GET_VERSION through FAST_READ to READY, writes stay in WRITE until writeNDEFBlock runs
     * out of blocks, and Classic reads loop over sectors until the matching ready state. Classic
     * write states return to READY, and responses in any other state are ignored.
     */
    private void processNFCResponse(IData data)
    {
        if (mNFCState == NFCState.GET_VERSION) {

            NFCData nfcData = NFCDataBuilder.GetNFCData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcData != null) {

                // An encrypted response is not compared with the known versions, so it is only
                // printed and the state moves to READY without a fast read.
                if (nfcData.Encrypted()) {
                    sendToOutput("NFC Data=" + MTParser.getHexString(nfcData.Data()));
                    sendToOutput("Encryption Type=" + nfcData.EncryptionType());
                    sendToOutput("KSN=" + MTParser.getHexString(nfcData.KSN()));

                    mNFCState = NFCState.READY;
                }
                else {
                    String version = MTParser.getHexString(nfcData.Data());

                    sendToOutput("[NFCResponse: GetVersion=" + version + "]");

                    if (version != null) {

                        // Only three version strings, labelled by the output as three tag models,
                        // start a fast read, each with its own end parameter. Any other version
                        // leaves the state at GET_VERSION and sends nothing more.
                        if (version.equalsIgnoreCase("0004040201000F03")) {
                            sendToOutput("[NTAG213]");
                            mNFCState = NFCState.FAST_READ;
                            mDevice.sendNFCCommand(new BaseData("3A0427"), mNFCReadOnlyMode, false);
                        }
                        else if (version.equalsIgnoreCase("0004040201001103")) {
                            sendToOutput("[NTAG215]");
                            mNFCState = NFCState.FAST_READ;
                            mDevice.sendNFCCommand(new BaseData("3A0481"), mNFCReadOnlyMode, false);
                        }
                        else if (version.equalsIgnoreCase("0004040201001303")) {
                            sendToOutput("[NTAG216]");
                            mNFCState = NFCState.FAST_READ;
                            mDevice.sendNFCCommand(new BaseData("3A04E1"), mNFCReadOnlyMode, false);
                        }
                    }
                }
            }
        }
        else if (mNFCState == NFCState.FAST_READ) {

            // Set before parsing, so the tag counts as ready for writing even if parsing fails or
            // the data is encrypted.
            mNFCState = NFCState.READY;

            NFCData nfcData = NFCDataBuilder.GetNFCData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcData != null)
            {
                if (!nfcData.Encrypted()) {
                    String nfcTagData = MTParser.getHexString(nfcData.Data());

                    sendToOutput("[NFCResponse: FastRead=" + nfcTagData + "]");

                    // The hex dump may hold several NDEF messages, and each is parsed separately.
                    // mNDEFRecords is overwritten each time, so only the last message's records
                    // remain for appendExisting.
                    List<String> ndefMessages = MTNdef.getNDEFMessages(nfcTagData);

                    for (int i = 0; i < ndefMessages.size(); ++i) {
                        byte[] ndefMessage = MTParser.getByteArrayFromHexString(ndefMessages.get(i));

                        if (ndefMessage != null) {
                            // The try covers a single message, so a failure is reported and the
                            // loop moves on to the next message.
                            try {
                                mNDEFRecords = MTNdef.Parse(ndefMessage);

                                for (int k = 0; k < mNDEFRecords.size(); k++) {
                                    MTNdefRecord mtNdefRecord = mNDEFRecords.get(k);

                                    if (mtNdefRecord.isWellKnownType()) {
                                        if (mtNdefRecord.isUri()) {
                                            sendToOutput("Well Known Type RTD URI: " + mtNdefRecord.getUriString());
                                        }
                                        else if (mtNdefRecord.isText()) {
                                            sendToOutput("Well Known Type RTD Text: " + mtNdefRecord.getTextString());
                                        }
                                    }
                                    else if (mtNdefRecord.isExternalType()) {
                                        if (mtNdefRecord.Type != null) {
                                            String typeName = new String(mtNdefRecord.Type);
                                            sendToOutput("External Type Name: " + typeName);

                                            if (mtNdefRecord.Payload != null) {
                                                String typePayload = MTParser.getHexString(mtNdefRecord.Payload);
                                                sendToOutput("External Type Payload: " + typePayload);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                sendToOutput("Exception: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
        else if (mNFCState == NFCState.WRITE) {
            // Uses the current block number and then increments it; when no block remains, the
            // write is finished.
            if (!writeNDEFBlock(mNDEFBlock++)) {

                sendToOutput("[NFC writeNDEFMessage done]");
                mNFCState = NFCState.READY;
            }
        }
        else if (mNFCState == NFCState.CLASSIC_1K_READ) {

            NFCData nfcData = NFCDataBuilder.GetNFCData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcData != null)  {
                if (!nfcData.Encrypted()) {
                    String nfcSectorData = MTParser.getHexString(nfcData.Data());

                    // A 1K sector arrives as 128 hex digits, four 16-byte blocks, and the trailer
                    // block starts at digit 96 with key A in its first twelve digits.
                    sendToOutput("[NFCResponse: Classic 1K Read Sector " + mReadSector + "=" + nfcSectorData + "]");

                    // Insert the Keys in the Sector before Adding to the List!
                    if (nfcSectorData.length() == 128)  {
                        // In trailer block FF set Keys
                        if (nfcSectorData.substring(96, 108).equalsIgnoreCase("000000000000")) {
                            // Digits 96 to 107 are replaced with this sector's ClassicKeyA entry
                            // and digits 108 to 127 are kept, so the stored sector carries a key
                            // when it is passed back to nfcClassicWriteTag.
                            nfcSectorData = nfcSectorData.substring(0, 96) + ClassicKeyA[mReadSector] + nfcSectorData.substring(108, 128);
                            sendToOutput("[Actual Sector (" + mReadSector + ") Data=" + nfcSectorData + "]");
                        }
                    }

                    // Added only for an unencrypted response; a missing or encrypted response
                    // still advances the sector below.
                    mClassicNFCData.add(nfcSectorData);
                }
            }

            // Sectors 1 to 15 follow; after sector 15 answers, mReadSector is 16 and the tag
            // becomes CLASSIC_1K_READY.
            mReadSector++;

            if (mReadSector <= 15) {
                String cmd =  "30" + MTParser.getHexString(new byte [] { (byte)(mReadSector) }) + "000300" + ClassicKeyA[mReadSector];
                if (mReadSector == 5) {
                    // Sector 5 is read with key B
                    cmd =  "30" + MTParser.getHexString(new byte [] { (byte)(mReadSector) }) + "000301" + ClassicKeyB[mReadSector];
                }
                sendToOutput("[NFCResponse: Classic 1K Read Sector (" + mReadSector + ") Command=" + cmd + "]");
                // The last sector's read passes mNFCReadOnlyMode where the other reads pass false.
                if (mReadSector == 15) {
                    mDevice.sendClassicNFCCommand(new BaseData(cmd), mNFCReadOnlyMode, false);
                }
                else {
                    mDevice.sendClassicNFCCommand(new BaseData(cmd), false, false);
                }
            }
            else {
                mNFCState = NFCState.CLASSIC_1K_READY;
            }
        }
        else if (mNFCState == NFCState.CLASSIC_4K_READ) {
            // Follows the same pattern as the 1K chain but for 40 sectors, where the last eight
            // are larger.
            NFCData nfcData = NFCDataBuilder.GetNFCData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());

            if (nfcData != null) {
                if (!nfcData.Encrypted()) {
                    String nfcSectorData = MTParser.getHexString(nfcData.Data());

                    sendToOutput("[NFCResponse: Classic 4K Read Sector " + mReadSector + "=" + nfcSectorData + "]");

                    // Insert the Keys in the Sector before Adding to the List!
                    if (nfcSectorData.length() == 128) {
                        // In trailer block FF set Keys
                        if (nfcSectorData.substring(96, 108).equalsIgnoreCase("000000000000")) {
                            // Applies the same trailer splice as the 1K chain to the 64-byte
                            // sectors.
                            nfcSectorData = nfcSectorData.substring(0, 96) + ClassicKeyA[mReadSector] + nfcSectorData.substring(108, 128);
                            sendToOutput("[Actual Sector (" + mReadSector + ") Data=" + nfcSectorData + "]");
                        }
                    }
                    else if (nfcSectorData.length() == 512) {
                        // In trailer block FF set Keys
                        if (nfcSectorData.substring(480, 492).equalsIgnoreCase("000000000000")) {
                            // Sectors 32 to 39 come back as 512 hex digits, sixteen blocks. The
                            // trailer is the last block, starting at digit 480, with key A in
                            // digits 480 to 491.
                            nfcSectorData = nfcSectorData.substring(0, 480) + ClassicKeyA[mReadSector] + nfcSectorData.substring(492, 512);
                            sendToOutput("[Actual Sector (" + mReadSector + ") Data=" + nfcSectorData + "]");
                        }
                    }

                    mClassicNFCData.add(nfcSectorData);
                }
            }

            mReadSector++;

            // Sectors up to 31 and sectors 32 to 39 use different parameter bytes and a literal
            // key in place of the ClassicKeyA entry. The last sector, 39, passes mNFCReadOnlyMode,
            // and after it the state becomes CLASSIC_4K_READY.
            if (mReadSector <= 31) {
                String cmd =  "30" + MTParser.getHexString(new byte [] { (byte)(mReadSector) }) + "000300FFFFFFFFFFFF";
                sendToOutput("[NFCResponse: Classic 4K Read Sector (" + mReadSector + ") Command=" + cmd + "]");
                mDevice.sendClassicNFCCommand(new BaseData(cmd), false, false);
            }
            else if (mReadSector <= 39) {
                String cmd =  "30" + MTParser.getHexString(new byte [] { (byte)(mReadSector) }) + "000F00FFFFFFFFFFFF";
                sendToOutput("[NFCResponse: Classic 4K Read Sector (" + mReadSector + ") Command=" + cmd);
                if (mReadSector == 39) {
                    mDevice.sendClassicNFCCommand(new BaseData(cmd), mNFCReadOnlyMode, false);
                }
                else {
                    mDevice.sendClassicNFCCommand(new BaseData(cmd), false, false);
                }
            }
            else {
                mNFCState = NFCState.CLASSIC_4K_READY;
            }
        }
        else if (mNFCState == NFCState.CLASSIC_1K_WRITE) {
            // Any response in a write state counts as completion, because the response content is
            // not checked.
            sendToOutput("[NFC CLASSIC_1K_WRITE Sector (" + mWriteSector + ") done]");
            mNFCState = NFCState.READY;
        }
        else if (mNFCState == NFCState.CLASSIC_4K_WRITE) {
            sendToOutput("[NFC CLASSIC_4K_WRITE Sector (" + mWriteSector + ") done]");
            mNFCState = NFCState.READY;
        }
    }

    /**
     * Runs the DESFire sequence started in processNFCData: get version in three parts, a file
     * select, then a data file read, ending in NONE. Each step logs the response status and data
     * and sends the next command whether or not the previous step succeeded.
     */
    private void processNFCAPDUResponse(IData data)
    {
        if (mNFCState == NFCState.DESFIRE_GET_VERSION_P1) {

            NFCRAPDUData nfcrapduData = NFCDataBuilder.GetNFCRAPDUData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcrapduData != null) {
                if (nfcrapduData.Response() != null) {
                    String apduResponse = MTParser.getHexString(nfcrapduData.Response());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 1 Response=" + apduResponse + "]");
                }

                if (!nfcrapduData.Encrypted()) {
                    String apduData = MTParser.getHexString(nfcrapduData.Data());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 1 Data=" + apduData + "]");
                }
            }

            sendToOutput("[Mifare DESFire - Get Version P2]");
            mNFCState = NFCState.DESFIRE_GET_VERSION_P2;
            // Parts 2 and 3 send the same command, so only mNFCState tells their responses apart.
            String cmd = "90AF0000" + "00";
            mDevice.sendDESFireNFCCommand(new BaseData(cmd), false, false);
        }
        else if (mNFCState == NFCState.DESFIRE_GET_VERSION_P2) {

            NFCRAPDUData nfcrapduData = NFCDataBuilder.GetNFCRAPDUData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcrapduData != null) {
                if (nfcrapduData.Response() != null) {
                    String apduResponse = MTParser.getHexString(nfcrapduData.Response());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 2 Response=" + apduResponse + "]");
                }

                if (!nfcrapduData.Encrypted()) {
                    String apduData = MTParser.getHexString(nfcrapduData.Data());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 2 Data=" + apduData + "]");
                }
            }

            sendToOutput("[Mifare DESFire - Get Version P3]");
            mNFCState = NFCState.DESFIRE_GET_VERSION_P3;
            String cmd = "90AF0000" + "00";
            mDevice.sendDESFireNFCCommand(new BaseData(cmd), false, false);
        }
        else if (mNFCState == NFCState.DESFIRE_GET_VERSION_P3) {

            NFCRAPDUData nfcrapduData = NFCDataBuilder.GetNFCRAPDUData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcrapduData != null) {
                if (nfcrapduData.Response() != null) {
                    String apduResponse = MTParser.getHexString(nfcrapduData.Response());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 3 Response=" + apduResponse + "]");
                }

                if (!nfcrapduData.Encrypted()) {
                    String apduData = MTParser.getHexString(nfcrapduData.Data());
                    sendToOutput("[NFCAPDUResponse: Get Version Part 3 Data=" + apduData + "]");
                }
            }

            sendToOutput("[Mifare DESFire - Select]");
            mNFCState = NFCState.DESFIRE_SELECT;
            String cmd = "00A4000C02DF01" + "00";
            mDevice.sendDESFireNFCCommand(new BaseData(cmd), false, false);
        }
        else if (mNFCState == NFCState.DESFIRE_SELECT) {
            NFCRAPDUData nfcrapduData = NFCDataBuilder.GetNFCRAPDUData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcrapduData != null) {
                if (nfcrapduData.Response() != null) {
                    String apduResponse = MTParser.getHexString(nfcrapduData.Response());
                    sendToOutput("[NFCAPDUResponse: Select File Response=" + apduResponse + "]");
                }

                if (!nfcrapduData.Encrypted()) {
                    String apduData = MTParser.getHexString(nfcrapduData.Data());
                    sendToOutput("[NFCAPDUResponse: Select File Data=" + apduData + "]");
                }
            }

            sendToOutput("[Mifare DESFire - Read Data File 1F]");
            mNFCState = NFCState.DESFIRE_READ_DATA;
            String cmd = "90AD0000071F000000" + "000000" + "00";
            // The last command of the chain passes mNFCReadOnlyMode.
            mDevice.sendDESFireNFCCommand(new BaseData(cmd), mNFCReadOnlyMode, false);
        }
        else if (mNFCState == NFCState.DESFIRE_READ_DATA) {
            NFCRAPDUData nfcrapduData = NFCDataBuilder.GetNFCRAPDUData(mDevice.getConnectionInfo().getDeviceType(), data.ByteArray());
            if (nfcrapduData != null) {
                if (nfcrapduData.Response() != null) {
                    String apduResponse = MTParser.getHexString(nfcrapduData.Response());
                    sendToOutput("[NFCAPDUResponse: Read Data 1F Response=" + apduResponse + "]");
                }

                if (!nfcrapduData.Encrypted()) {
                    String apduData = MTParser.getHexString(nfcrapduData.Data());
                    sendToOutput("[NFCAPDUResponse: Read Data 1F Data=" + apduData + "]");
                }
            }
            // NONE ends the chain, and writeNDEFMessage and writeClassicNFCData both refuse to
            // write from this state.
            mNFCState = NFCState.NONE;
        }
    }

    /**
     * Parses a hex NDEF message and reports URI, text and external-type records through
     * sendToParserOutput. An external record's payload is parsed again as a nested message. Its
     * exceptions are caught inside that nested call, so the outer loop continues with its next
     * record. Nesting depth is limited only by the data.
     */
    public void parseNDEFMessage(String hexMessage) {
        byte[] byteArray = MTParser.getByteArrayFromHexString(hexMessage);

        if (byteArray != null) {
            try {
                List<MTNdefRecord> ndefRecordList = MTNdef.Parse(byteArray);

                for (int i = 0; i < ndefRecordList.size(); ++i) {
                    MTNdefRecord mtNdefRecord = ndefRecordList.get(i);
                    if (mtNdefRecord.isWellKnownType()) {
                        if (mtNdefRecord.isUri()) {
                            sendToParserOutput("Well Known Type RTD URI: " + mtNdefRecord.getUriString());
                        }
                        else if (mtNdefRecord.isText()) {
                            sendToParserOutput("Well Known Type RTD Text: " + mtNdefRecord.getTextString());
                        }
                    }
                    else if (mtNdefRecord.isExternalType()) {
                        if (mtNdefRecord.Type != null) {
                            String typeName = new String(mtNdefRecord.Type);
                            sendToParserOutput("External Type Name: " + typeName);

                            if (mtNdefRecord.Payload != null) {
                                String typePayload = MTParser.getHexString(mtNdefRecord.Payload);
                                sendToParserOutput("External Type Payload: " + typePayload);
                                parseNDEFMessage(typePayload); // recursive
                            }
                        }
                    }
                }

            } catch (Exception e) {
                sendToOutput("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * On a new thread, sets the transaction's methods to contact, keeps contactless when it was
     * already in the list, and asks the device to start again. All failures, including a null
     * mTransaction, are silently dropped.
     */
    public void OnUseChipReader() {
        new Thread() {
            public void run() {
                try {
                    boolean isNFCEnabled = mTransaction.PaymentMethods().contains(PaymentMethod.Contactless);
                    mTransaction.setPaymentMethods(TransactionBuilder.GetPaymentMethods(false, true, isNFCEnabled, false));

                    IDevice device = getDevice();

                    if (device != null) {
                        device.startTransaction(mTransaction);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Switches to swipe only and clears the PreventMSRSignatureForCardWithICC flag that
     * startTransaction set for fallback, then restarts the transaction on a new thread.
     */
    public void OnUseMSR() {
        new Thread() {
            public void run() {
                try {
                    mTransaction.setPaymentMethods(TransactionBuilder.GetPaymentMethods(true, false, false, false));
                    mTransaction.setPreventMSRSignatureForCardWithICC(false);

                    IDevice device = getDevice();
                    if (device != null) {
                        device.startTransaction(mTransaction);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Rebuilds the method list from the three flags already present, sets the fourth flag to
     * false, and restarts; a transaction allowing MSR and Contact becomes (true, true, false,
     * false).
     */
    public void OnTryAgain() {
        new Thread() {

            public void run() {
                try {
                    boolean isMSRReadEnabled = mTransaction.PaymentMethods().contains(PaymentMethod.MSR);
                    boolean isContactEnabled = mTransaction.PaymentMethods().contains(PaymentMethod.Contact);
                    boolean isNFCEnabled = mTransaction.PaymentMethods().contains(PaymentMethod.Contactless);

                    mTransaction.setPaymentMethods(TransactionBuilder.GetPaymentMethods(isMSRReadEnabled, isContactEnabled, isNFCEnabled, false));

                    // Device
                    IDevice device = getDevice();
                    if (device != null) {
                        device.startTransaction(mTransaction);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Reports the request, and asks the device for a signature only when startTransaction was told
     * to get it from the device.
     */
    @Override
    public void OnSignatureCaptureRequested() {

        sendToOutput("Request Signature");

        if (mGetSignatureFromDevice) {
            requestSignature();
        }
    }

    /**
     * The body is empty, so every trace and progress message passed to it has no effect in this
     * class; a subclass can override it to show them.
     */
    public void sendToOutput(final String outputText) {
    }

    /**
     * Also has an empty body; parseNDEFMessage sends its record descriptions here.
     */
    public void sendToParserOutput(final String outputText) {
    }

    public void sendToDisplay(final String text) {
    }

    // FileTransfer Mode
    protected enum FileTransferMode {
        /**
         * Means no transfer is pending, so OnProgress and OnResult print nothing in this mode.
         */
        NONE,
        SEND_IMAGE,
        SEND_FILE,
        GET_FILE,
        UPDATE_FIRMWARE;
    }

    // NFC Mode
    private enum NFCState {

        /**
         * No tag activity; this state is set when a tag is removed and after the DESFire read
         * finishes.
         */
        NONE,

        /**
         * Set by startTransaction for NFC transactions, and no NFC handler branches on it.
         */
        ENABLED,

        // NFC Ultralight States
        TAG_DETECTED,
        GET_VERSION,
        FAST_READ,
        /**
         * The only state writeNDEFMessage accepts. It is reached after a fast read, an encrypted
         * version response, a Classic write or an NFC failure event.
         */
        READY,
        /**
         * An Ultralight-type write is in progress, and each response sends the next page.
         */
        WRITE,

        // Classic States
        CLASSIC_1K_DETECTED,
        CLASSIC_4K_DETECTED,

        CLASSIC_1K_READ,
        CLASSIC_4K_READ,

        /**
         * Reached when a full Classic read ends; writeClassicNFCData accepts only these two
         * states.
         */
        CLASSIC_1K_READY,
        CLASSIC_4K_READY,

        /**
         * A Classic write is pending, and its response returns the state to READY.
         */
        CLASSIC_1K_WRITE,
        CLASSIC_4K_WRITE,

        // DESFire States
        DESFIRE_DETECTED,

        /**
         * DESFire get-version steps, each of which expects one APDU response.
         */
        DESFIRE_GET_VERSION_P1,
        DESFIRE_GET_VERSION_P2,
        DESFIRE_GET_VERSION_P3,

        DESFIRE_SELECT,
        DESFIRE_READ_DATA,

        DESFIRE_AUTHENTICATE_P1,
        DESFIRE_AUTHENTICATE_P2,

        DESFIRE_GET_VALUE;
    }
}
