/*
 * Keeps a Bluetooth LE GATT link to one reader and carries framed byte messages over it in both
 * directions. connect calls connectGatt. When the link comes up, the GATT callback either starts
 * service discovery right away (already bonded) or asks for a bond, then disconnects and
 * reconnects once bonding ends. Discovery leads to enabling notifications on the device-to-host
 * characteristic, and a successful write of that descriptor, outside bonding, sets the state to
 * Connected. Descriptor and characteristic operations pass through waiting and sent queues so that
 * only one is outstanding, and each completion callback pops its entry and starts the next.
 * Outgoing data is split by getPackets into counted packets for the host-to-device characteristic,
 * and processData rebuilds incoming notifications until the announced length is reached.
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Connection state, context, address and service adapter are inherited from MMXBaseService, since
 * they are not declared here. Work arrives from the caller's thread (connect, disconnect,
 * sendData), from Bluetooth callbacks, from PendingCommandHandler's Looper thread and from Timer
 * threads. For that reason most delayed steps are posted as messages instead of being run inline.
 */
public class MMXBLEService extends MMXBaseService {
    private final boolean ENABLE_NOTIFICATION_TO_RECEIVE_DATA = true;

    private static final String TAG = MMXBLEService.class.getSimpleName();

    /**
     * The three UUID strings are parsed once into the UUID constants below. The reader service is
     * the default for m_serviceUUID, host-to-device is the characteristic writeData writes, and
     * device-to-host is the one whose notifications are received.
     */
    public static String DYNAFLEX_BLE_READER_SERVICE = "0cba14b7-ff24-47b0-be09-26440538530c";
    public static String DYNAFLEX_BLE_DEVICE_TO_HOST = "fed49118-c7e2-4a61-9ed5-e6dd65c3071b";
    public static String DYNAFLEX_BLE_HOST_TO_DEVICE = "47f05ffa-5909-4969-bc57-250d47e874e5";

    public static UUID UUID_DYNAFLEX_BLE_READER_SERVICE = UUID.fromString(DYNAFLEX_BLE_READER_SERVICE);
    public static UUID UUID_DYNAFLEX_BLE_HOST_TO_DEVICE = UUID.fromString(DYNAFLEX_BLE_HOST_TO_DEVICE);
    public static UUID UUID_DYNAFLEX_BLE_DEVICE_TO_HOST = UUID.fromString(DYNAFLEX_BLE_DEVICE_TO_HOST);

    private BluetoothManager m_bluetoothManager;
    private BluetoothAdapter m_bluetoothAdapter;
    private BluetoothGatt m_bluetoothGatt;
    /**
     * Address of the last connectGatt attempt. A later attempt to the same address closes the old
     * BluetoothGatt before opening a new one.
     */
    private String m_connectedAddress;
    /**
     * Service searched when notifications are set up. writeData looks up the fixed reader service
     * UUID instead, so changing this only affects the notification side.
     */
    protected UUID m_serviceUUID;
    private byte[] m_notificationData;
    private byte[] m_dataRead;
    /**
     * Message codes for PendingCommandHandler. They must stay distinct, because removeMessages
     * cancels by code.
     */
    private final int PENDING_DISCOVERY = 1;
    private final int PENDING_SET_UP_NOTIFICATION = 2;
    private final int PENDING_DISCONNECT = 3;
    private final int PENDING_RECONNECT = 4;
    private final int PENDING_DISCONNECT_NO_RETRY = 5;
    /**
     * Set by connect. It lets a completed bond turn into an automatic reconnect, and it makes
     * onDescriptorWrite check for a disconnect request.
     */
    private boolean m_ConnectionRetry = false;

    /**
     * Stamped into byte 0 of every packet of one outgoing message and incremented once per
     * message, wrapping as a byte.
     */
    byte mMessageCounter;
    /**
     * Reassembly state for incoming packets: counter and last packet index of the message in
     * progress, its collected payloads, the length announced in its first packet and the payload
     * bytes gathered so far.
     */
    byte mReceivedMC;
    byte mReceivedPDU;
    List<byte[]> mReceivedPackets = new ArrayList<>();
    long mExpectedMessageSize;
    long mReceivedMessageSize;

    /**
     * Only the write lock is taken. It guards all five action queues, and because it is reentrant
     * a thread holding it may call processActionsQueues again.
     */
    private final ReentrantReadWriteLock sReadWriteLock = new ReentrantReadWriteLock();
    private final Lock sReadLock = sReadWriteLock.readLock();
    private final Lock sWriteLock = sReadWriteLock.writeLock();
    /**
     * Held only while sendData copies the caller's array.
     */
    private final Lock sDataLock = new ReentrantLock();
    /**
     * Serializes SendRunnable runs, so packets of two messages are not interleaved on the link.
     */
    private final Lock sSendLock = new ReentrantLock();


    /**
     * Waiting queues. Descriptor actions go before characteristic actions, and the top
     * characteristic queue is served before the regular one.
     */
    private Queue<CharacteristicAction> mCharacteristicActionsWaiting = new LinkedList<CharacteristicAction>();
    private Queue<CharacteristicAction> mTopCharacteristicActionsWaiting = new LinkedList<CharacteristicAction>();
    private Queue<DescriptorAction> mDescriptorActionsWaiting = new LinkedList<DescriptorAction>();
    /**
     * Sent queues hold the operation handed to the stack and awaiting its callback. Their combined
     * size is at most one, because an action moves here only when both are empty.
     */
    private Queue<CharacteristicAction> mCharacteristicActionsSent = new LinkedList<CharacteristicAction>();
    private Queue<DescriptorAction> mDescriptorActionsSent = new LinkedList<DescriptorAction>();

    private boolean m_receiverRegistered = false;
    /**
     * True from the createBond request until the bond ends or fails. While set, a descriptor write
     * does not mark the link Connected.
     */
    private boolean m_pendingBonding = false;
    private boolean m_pendingSetupNotification = false;
    private boolean m_pendingConnect = false;
    /**
     * Set when a bond finishes during a retrying connect. The next disconnect callback then
     * reconnects instead of tearing down.
     */
    private boolean m_pendingReconnect = false;
    private int m_notificationFailure = 0;

    /**
     * Records a disconnect asked for while still connecting. onDescriptorWrite or the connecting
     * timeout acts on it later.
     */
    private boolean mDisconnectRequested = false;

    /**
     * mConnectionTimeout bounds service discovery and reconnect; mDisconnectTimeout bounds a
     * connection that reports a bond still in progress.
     */
    private int mConnectionTimeout = 5 * 1000; // 5 seconds
    private int mDisconnectTimeout = 10 * 1000; // 10 seconds
    /**
     * Both handlers are built with the no-argument constructor. The service must therefore be
     * constructed on a thread with a Looper, and their callbacks run on that thread.
     */
    private Handler mConnectingTimeoutHandler = new Handler();
    private Runnable mConnectingTimeoutRunnable = null;
    /**
     * Delay used by StartConnectingTimeout only. It is separate from mConnectionTimeout.
     */
    public static final long CONNECTING_TIMEOUT = 5000L; // milliseconds

    private Handler mPendingCommandHandler = new PendingCommandHandler();
    /**
     * Each Timer runs its tasks on its own background thread. A TimerTask can be scheduled only
     * once, so wherever a timer is cancelled, a fresh task is created with it.
     */
    private Timer mConnectionTimer = new Timer();
    private Timer mDisconnectTimer = new Timer();
    DisconnectTimerTask mDisconnectTimerTask = new DisconnectTimerTask();
    ConnectionTimerTask mConnectionTimerTask = new ConnectionTimerTask();

    /**
     * The default service UUID is set here. initialize must still run before connect, because
     * connectGatt reads mContext.
     */
    public MMXBLEService() {
        super();
        Log.i(TAG, "MMXBLEService created");

        setServiceUUID(UUID_DYNAFLEX_BLE_READER_SERVICE);
    }


    /**
     * Registers for notifications locally, then queues a write of the characteristic's first
     * descriptor with the enable or disable value, so the device itself starts or stops sending.
     * The return value reflects only the local registration. The descriptor write finishes later
     * in onDescriptorWrite, which is what completes connecting. Returns false without doing
     * anything when no adapter or GATT exists.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                  boolean enabled) {
        if (m_bluetoothAdapter == null || m_bluetoothGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean ret = m_bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (ret) {
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            if (descriptors.size() > 0) {

                // Only the first descriptor is written. The loop below just logs every descriptor.
                BluetoothGattDescriptor descriptor = descriptors.get(0);

                Log.i(TAG, "Descriptor Count=" + descriptors.size());
                for (BluetoothGattDescriptor descr : descriptors) {

                    Log.i(TAG, "Descriptor UUID=" + descr.getUuid().toString());
                    Log.i(TAG, "Descriptor Permission=" + descr.getPermissions());
                }

                if (enabled) {
                    Log.i(TAG, "setCharacteristicNotification BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                Log.i(TAG, "setCharacteristicNotification BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE DATA Permission=" + String.format("0x%04X", descriptor.getPermissions()));
                // Queued rather than written directly, so it waits behind any operation already in
                // flight.
                writeDescriptor(descriptor);
            }
        }

        return ret;
    }

    /**
     * Queues a descriptor write and tries to start it at once. If another operation is
     * outstanding, the completion callback of that operation starts it later.
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        Log.i(TAG, "BluetoothGatt.writeDescriptor");

        DescriptorAction action = new DescriptorAction();
        action.write = true;
        action.descriptor = descriptor;

        sWriteLock.lock();
        try {
            mDescriptorActionsWaiting.add(action);
        }
        finally {
            sWriteLock.unlock();
        }

        processActionsQueues();
    }

    /**
     * Queues a characteristic write the same way writeDescriptor does. Several writes may wait in
     * order behind one in flight.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "BluetoothGatt.writeCharacteristic");

        CharacteristicAction action = new CharacteristicAction();
        action.write = true;
        action.characteristic = characteristic;

        sWriteLock.lock();
        try {
            mCharacteristicActionsWaiting.add(action);
        }
        finally {
            sWriteLock.unlock();
        }

        processActionsQueues();
    }

    /**
     * Descriptor work takes precedence. Characteristics are tried only when no descriptor
     * operation was started by this call.
     */
    private void processActionsQueues() {
        boolean inProcess = processDescriptorActionsQueue();
        if (!inProcess) {
            processCharacteristicActionsQueue();
        }

    }

    /**
     * Starts the head descriptor action only when nothing at all is in flight. The head leaves the
     * waiting queue only when the stack accepted the operation; a refused start stays at the head
     * for the next call. Returns true only when an operation was started.
     */
    private boolean processDescriptorActionsQueue() {
        boolean inProcess = false;

        sWriteLock.lock();
        try {
            int sentSize = mDescriptorActionsSent.size() + mCharacteristicActionsSent.size();
            int waitingSize = mDescriptorActionsWaiting.size();

            Log.i(TAG, "BLEService processDescriptorActionsQueue sentSize=" + sentSize);
            Log.i(TAG, "BLEService processDescriptorActionsQueue waitingSize=" + waitingSize);

            // For example, with one characteristic write pending in the sent queue, sentSize is 1
            // and nothing starts until its onCharacteristicWrite pops it.
            if (sentSize == 0 && waitingSize > 0) {
                DescriptorAction action = mDescriptorActionsWaiting.peek();
                if (action.write) {
                    Log.i(TAG, "BLEService processDescriptorActionsQueue writing UUID=" + action.descriptor.getUuid().toString());
                    inProcess = writeDescriptorToBLE(action.descriptor);
                } else {
                    Log.i(TAG, "BLEService processDescriptorActionsQueue reading UUID=" + action.descriptor.getUuid().toString());
                    inProcess = readDescriptorFromBLE(action.descriptor);
                }

                if (inProcess) {
                    action = mDescriptorActionsWaiting.remove();
                    mDescriptorActionsSent.add(action);
                }
            }
        }
        finally {
            sWriteLock.unlock();
        }

        return inProcess;
    }

    /**
     * Same rule as for descriptors, over two queues: the top queue is drained before the regular
     * one. An action is moved to the sent queue only after the stack accepts it.
     */
    private boolean processCharacteristicActionsQueue() {
        boolean inProcess = false;

        sWriteLock.lock();
        try {
            int sentSize = mCharacteristicActionsSent.size() + mDescriptorActionsSent.size();

            Log.i(TAG, "BLEService processCharacteristicActionsQueue sentSize=" + sentSize);

            if (sentSize == 0) {
                int topWaitSize = mTopCharacteristicActionsWaiting.size();

                Log.i(TAG, "BLEService processCharacteristicActionsQueue topWaitSize=" + topWaitSize);

                if (topWaitSize > 0) {
                    CharacteristicAction action = mTopCharacteristicActionsWaiting.peek();
                    if (action.write) {
                        Log.i(TAG, "BLEService processCharacteristicActionQueue writing UUID=" + action.characteristic.getUuid().toString());
                        inProcess = writeCharacteristicToBLE(action.characteristic);
                    } else {
                        Log.i(TAG, "BLEService processCharacteristicActionQueue reading UUID=" + action.characteristic.getUuid().toString());
                        inProcess = readCharacteristicFromBLE(action.characteristic);
                    }

                    if (inProcess) {
                        action = mTopCharacteristicActionsWaiting.remove();
                        mCharacteristicActionsSent.add(action);
                    }
                } else {
                    int waitSize = mCharacteristicActionsWaiting.size();
                    Log.i(TAG, "BLEService processCharacteristicActionsQueue waitSize=" + waitSize);
                    if (waitSize > 0) {
                        CharacteristicAction action = mCharacteristicActionsWaiting.peek();
                        if (action.write) {
                            Log.i(TAG, "BLEService processCharacteristicActionQueue writing UUID=" + action.characteristic.getUuid().toString());
                            inProcess = writeCharacteristicToBLE(action.characteristic);
                        } else {
                            Log.i(TAG, "BLEService processCharacteristicActionQueue reading UUID=" + action.characteristic.getUuid().toString());
                            inProcess = readCharacteristicFromBLE(action.characteristic);
                        }

                        if (inProcess) {
                            action = mCharacteristicActionsWaiting.remove();
                            mCharacteristicActionsSent.add(action);
                        }
                    }
                }
            }
        }
        finally {
            sWriteLock.unlock();
        }

        return inProcess;
    }

    /**
     * The four wrappers return false when no adapter or GATT exists. Otherwise they return the
     * platform's boolean, which only says whether the operation was started; the result arrives in
     * a callback.
     */
    private boolean readDescriptorFromBLE(BluetoothGattDescriptor descriptor) {
        if (m_bluetoothAdapter == null || m_bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean inProcess;
        Log.i(TAG, "BluetoothGatt.readDescriptorFromBLE");
        inProcess = m_bluetoothGatt.readDescriptor(descriptor);
        if (!inProcess) {
            Log.w(TAG, "*** BluetoothGatt.readDescriptorFromBLE failed");
        }
        return inProcess;
    }

    private boolean writeDescriptorToBLE(BluetoothGattDescriptor descriptor) {
        if (m_bluetoothAdapter == null || m_bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean inProcess;
        Log.i(TAG, "BluetoothGatt.writeDescriptorToBLE");
        inProcess = m_bluetoothGatt.writeDescriptor(descriptor);
        if (!inProcess) {
            Log.w(TAG, "*** BluetoothGatt.writeDescriptorToBLE failed");
        }
        return inProcess;
    }

    private boolean readCharacteristicFromBLE(BluetoothGattCharacteristic characteristic) {
        if (m_bluetoothAdapter == null || m_bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean inProcess;
        Log.i(TAG, "BluetoothGatt.readCharacteristicFromBLE");
        inProcess = m_bluetoothGatt.readCharacteristic(characteristic);
        if (!inProcess) {
            Log.w(TAG, "*** BluetoothGatt.readCharacteristicFromBLE failed");
        }
        return inProcess;
    }

    private boolean writeCharacteristicToBLE(BluetoothGattCharacteristic characteristic) {
        if (m_bluetoothAdapter == null || m_bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean inProcess;
        Log.i(TAG, "BluetoothGatt.writeCharacteristicToBLE");
        inProcess = m_bluetoothGatt.writeCharacteristic(characteristic);
        if (!inProcess) {
            Log.w(TAG, "*** BluetoothGatt.writeCharacteristicToBLE failed");
        }
        return inProcess;
    }

    /**
     * Replaces any earlier pending timeout. After CONNECTING_TIMEOUT ms it disconnects only if the
     * state is still Connecting, so a link that finished connecting in time is left alone.
     */
    protected void StartConnectingTimeout() {
        if (mConnectingTimeoutRunnable != null) {
            mConnectingTimeoutHandler.removeCallbacks(mConnectingTimeoutRunnable);
            mConnectingTimeoutRunnable = null;
        }
        mConnectingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (mConnectionState == MMXConnectionState.Connecting) {
                    disconnectGatt();
                }
            }
        };
        mConnectingTimeoutHandler.postDelayed(mConnectingTimeoutRunnable, CONNECTING_TIMEOUT);
    }

    /**
     * Cancels the pending connecting timeout, if one exists, without running it.
     */
    protected void StopConnectingTimeout() {
        if (mConnectingTimeoutRunnable != null) {
            mConnectingTimeoutHandler.removeCallbacks(mConnectingTimeoutRunnable);
            mConnectingTimeoutRunnable = null;
        }
    }

    /**
     * Listens for bond state changes while a bond is being created. A completed bond leads to
     * disconnecting now and reconnecting after the close.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String name = (String) (Object) intent.getParcelableExtra(BluetoothDevice.EXTRA_NAME);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            // Only the BONDING to BONDED transition of a retrying connect arms the reconnect. The
            // STATE_DISCONNECTED branch of the GATT callback reads that flag.
            if (previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
                if (m_ConnectionRetry) {
                    m_pendingReconnect = true;
                }
            }

            Log.i(TAG, "Bond state changed for: " + name + ", new state: " + bondState + " previous: " + previousBondState);
            Log.i(TAG, "BroadcastReceiver Bond State = " + bondState);

            if (bondState == BluetoothDevice.BOND_BONDED) {
                // The receiver is dropped once the bond it waited for is done. PENDING_DISCONNECT
                // then runs after one second and leads to the reconnect path.
                if (m_pendingBonding) {
                    unregisterReceiver();

                    Log.i(TAG, "Device has just been paired, disconnect and reconnect...");
                    Message msg = new Message();
                    msg.what = PENDING_DISCONNECT;
                    mPendingCommandHandler.sendMessageDelayed(msg, 1000); // 1 second
                }
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                // A bond that ends in NONE counts as a failed bond. The link is also scheduled for
                // a no-retry disconnect when the intent carried no name.
                m_pendingBonding = false;
                handleBondingFailure();
                if (name == null) {
                    Message msg = new Message();
                    msg.what = PENDING_DISCONNECT_NO_RETRY;
                    mPendingCommandHandler.sendMessageDelayed(msg, 1 * 1000);

                    Log.i(TAG, "Disconnect...");
                }
            }
        }
    };

    /**
     * Marks the link Disconnected; it does not close the GATT.
     */
    private void handleConnectionFailure() {
        Log.w(TAG, "*** Connection Failure");
        setConnectionState(MMXConnectionState.Disconnected);
    }

    /**
     * Notifies through raiseOnBondingFailure before marking the link Disconnected.
     */
    private void handleBondingFailure() {
        Log.w(TAG, "*** Bonding Failure");
        raiseOnBondingFailure();
        setConnectionState(MMXConnectionState.Disconnected);
    }

    /**
     * Returns null when no GATT exists. Otherwise returns the services found by the last
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (m_bluetoothGatt == null) return null;

        return m_bluetoothGatt.getServices();
    }

    /**
     * Returns null when no GATT exists or the reader service was not discovered.
     */
    private BluetoothGattService getGattService() {
        if (m_bluetoothGatt != null) {

            return m_bluetoothGatt.getService(UUID_DYNAFLEX_BLE_READER_SERVICE);
        }
        else
        {
            return null;
        }
    }

    /**
     * Posts notification setup 200 ms later on the handler, with arg1 carrying the flag. Returns
     * true once the message is queued, not when notifications are enabled, and false only when no
     * GATT exists.
     */
    public boolean setNotification(boolean bEnable) {
        if (m_bluetoothGatt == null) {
            return false;
        }

        Message msg = new Message();
        msg.what = PENDING_SET_UP_NOTIFICATION;
        msg.arg1 = bEnable ? 1 : 0;
        mPendingCommandHandler.sendMessageDelayed(msg, 200); // 200 msecs

        return true;
    }

    /**
     * The flag keeps the receiver from being registered twice.
     */
    protected void registerReceiver() {
        if (!m_receiverRegistered) {
            m_receiverRegistered = true;

            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mBondingBroadcastReceiver, bondFilter);
        }
    }

    /**
     * The flag guard matters, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    protected void unregisterReceiver() {
        if (m_receiverRegistered) {
            m_receiverRegistered = false;
            mContext.unregisterReceiver(mBondingBroadcastReceiver);
        }
    }

    /**
     * Called on a Bluetooth binder thread. Longer steps are posted to PendingCommandHandler
     * instead of being run here.
     */
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change ends the connection timeout. A cancelled Timer cannot schedule
            // again, so a fresh Timer and task take its place for the next timeout.
            mConnectionTimer.cancel();
            mConnectionTimer = new Timer();
            mConnectionTimerTask = new ConnectionTimerTask();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "BluetoothGattCallback::onConnectionStateChange:BluetoothProfile.STATE_CONNECTED");
                m_bluetoothGatt = gatt;

                // Actions left from an earlier link refer to its characteristics, so every queue
                // starts empty on a new connection.
                mTopCharacteristicActionsWaiting.clear();
                mCharacteristicActionsWaiting.clear();
                mCharacteristicActionsSent.clear();
                mDescriptorActionsWaiting.clear();
                mDescriptorActionsSent.clear();

                m_dataRead = null;

                try {
                    int bondState = gatt.getDevice().getBondState();
                    Log.i(TAG, "GattCallback Bond State = " + bondState);

                    // Already bonded: any bonding disconnect timer is replaced, and discovery
                    // starts 200 ms later.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        if (mDisconnectTimer != null) {
                            mDisconnectTimer.cancel();
                            mDisconnectTimer = new Timer();
                            mDisconnectTimerTask = new DisconnectTimerTask();
                        }
                        setConnectionState(MMXConnectionState.Connecting);
                        Message msg = new Message();
                        msg.what = PENDING_DISCOVERY;
                        mPendingCommandHandler.sendMessageDelayed(msg, 200); // 200 msecs
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        setConnectionState(MMXConnectionState.Connecting);
                        m_pendingBonding = true;
                        registerReceiver();

                        boolean bondCreated = gatt.getDevice().createBond();
                        if (bondCreated) {
                            Log.i(TAG, "GattCallback Bond Created = true");
                            Log.i(TAG, "GattCallback Bond Device Name = " + gatt.getDevice().getName());
                        }
                        else Log.i(TAG, "GattCallback Bond Created = false");
                    } else {
                        // These returns leave the whole callback.
                        if (mDisconnectTimeout <= 0) return;

                        if (mDisconnectTimer == null) return;

                        try {
                            mDisconnectTimer.schedule(mDisconnectTimerTask, mDisconnectTimeout);
                        } catch (Exception e) {
                            // Scheduling fails if the task is already scheduled
                        }
                    }
                }
                catch (Exception e) {
                    Log.i(TAG, "Exception: " + e.getMessage());
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "BluetoothGattCallback::onConnectionStateChange:BluetoothProfile.STATE_DISCONNECTED");

                // A link lost while bonding reports a bonding failure; one lost while still
                // connecting reports a connection failure. Otherwise no failure is raised.
                if (m_pendingBonding) {
                    handleBondingFailure();
                } else if (mConnectionState == MMXConnectionState.Connecting) {
                    handleConnectionFailure();
                }

                // Pending discovery, notification and reconnect steps are cancelled, since they
                // need the link that just closed.
                mPendingCommandHandler.removeMessages(PENDING_DISCOVERY);
                mPendingCommandHandler.removeMessages(PENDING_SET_UP_NOTIFICATION);
                mPendingCommandHandler.removeMessages(PENDING_RECONNECT);

                if (mDisconnectTimer != null) {
                    mDisconnectTimer.cancel();
                    mDisconnectTimer = new Timer();
                    mDisconnectTimerTask = new DisconnectTimerTask();
                }

                Log.i(TAG, "Disconnected from GATT server.");

                // Reconnect after bonding: the client is closed but the reference is kept, and
                // connectGatt replaces it 2 s later. The connection timer from
                // onConnectionStateChange's entry bounds the attempt to mConnectionTimeout ms.
                if (m_pendingReconnect) {
                    unregisterReceiver();

                    Log.i(TAG, "Close Gatt Client");

                    m_bluetoothGatt.close();

                    Log.i(TAG, "Reconnecting to GATT server...");
                    Message msg = new Message();
                    msg.what = PENDING_RECONNECT;
                    mPendingCommandHandler.sendMessageDelayed(msg, 2000); // 2 seconds

                    if (mConnectionTimeout > 0 && mConnectionTimer != null) {
                        try {
                            mConnectionTimer.schedule(mConnectionTimerTask, mConnectionTimeout);
                        } catch (Exception e) {
                            // Scheduling fails if the task is already scheduled
                        }
                    }
                } else {
                    // Final teardown: queues emptied, receiver dropped, state set to Disconnected,
                    // GATT closed and cleared, and any pending disconnect request forgotten.
                    mTopCharacteristicActionsWaiting.clear();
                    mCharacteristicActionsWaiting.clear();
                    mCharacteristicActionsSent.clear();
                    mDescriptorActionsWaiting.clear();
                    mDescriptorActionsSent.clear();

                    unregisterReceiver();
                    Log.i(TAG, "Disconnected from GATT server.");

                    setConnectionState(MMXConnectionState.Disconnected);

                    Log.i(TAG, "Close Gatt Client");

                    if (m_bluetoothGatt != null) {
                        m_bluetoothGatt.close();
                        m_bluetoothGatt = null;
                    }

                    setDisconnectRequested(false);
                }
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered Status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionTimer.cancel();

                int bondState = gatt.getDevice().getBondState();
                Log.i(TAG, "ServicesDiscovered Bond State = " + bondState);

                // Notifications are set up when bonded, or when unbonded with a bond request
                // pending. Any other bond state leaves setup for later.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    m_pendingSetupNotification = false;

                    setNotification(true);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    if (m_pendingBonding) {
                        setNotification(true);
                    }
                }
            } else {
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG,"BLEService onCharacteristicChanged " + characteristic.getUuid().toString());
            Log.i(TAG,"BLEService address=" +  this );

            if (UUID_DYNAFLEX_BLE_DEVICE_TO_HOST.equals(characteristic.getUuid())) {
                Log.i(TAG,"BLEService onCharacteristicChanged UUID_SCRA_BLE_DEVICE_NOTIFY_DATA");
                byte[] data = characteristic.getValue();
                if (data.length > 0) {
                    OnNotificationReceived(data);
                }
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG,"BLEService onCharacteristicRead " + String.format("status=0x%02X", status) + ", UUID=" + characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG,"BLEService onCharacteristicWrite " + String.format("status=0x%02X", status) + ", UUID=" + characteristic.getUuid().toString());

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "BLEService onCharacteristicWrite status != 0");
            }

            // Records whether the lock is still held, so the finally block releases it once even
            // after the early unlock.
            boolean writeLockEnabled = true;
            sWriteLock.lock();
            try {
                if (mCharacteristicActionsSent.size() > 0) {
                    CharacteristicAction action = mCharacteristicActionsSent.peek();
                    if (action != null
                            && action.write
                            && action.characteristic.getUuid() == characteristic.getUuid()) {
                        Log.i(TAG, "BLEService onCharacteristicWrite UUID=" + characteristic.getUuid().toString() + " was written successfully");

                        mCharacteristicActionsSent.remove();
                        sWriteLock.unlock();
                        writeLockEnabled = false;

                        processActionsQueues();
                    }
                }
            }
            finally {
                if (writeLockEnabled)
                    sWriteLock.unlock();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG,"BLEService onDescriptorRead " + String.format("status=0x%02X", status));

            if ((status & BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                Log.i(TAG,"BLEService onDescriptorRead GATT_INSUFFICIENT_AUTHENTICATION");

                int bondStatus = gatt.getDevice().getBondState();

                Log.i(TAG,"BLEService onDescriptorRead " + String.format("BondState=0x%04X", bondStatus));
            }

            boolean writeLockEnabled = true;
            sWriteLock.lock();
            try {
                if (mDescriptorActionsSent.size() > 0) {
                    DescriptorAction action = mDescriptorActionsSent.peek();
                    if (!action.write
                        && action.descriptor.getUuid() == descriptor.getUuid()) {
                        Log.i(TAG, "BLEService onDescriptorRead UUID=" + descriptor.getUuid().toString() + " was read successfully");

                        mDescriptorActionsSent.remove();
                        sWriteLock.unlock();
                        writeLockEnabled = false;

                        processActionsQueues();
                    }
                }
            }
            finally {
                if (writeLockEnabled)
                    sWriteLock.unlock();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG,"BLEService onDescriptorWrite " + String.format("status=0x%02X", status));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!m_pendingBonding) {
                    if (m_ConnectionRetry) {
                        // Retrying connect with a pending disconnect request: the state moves to
                        // Disconnecting, and a no-retry disconnect is posted for one second later.
                        if (isDisconnectRequested()) {
                            setConnectionState(MMXConnectionState.Disconnecting);

                            Message msg = new Message();
                            msg.what = PENDING_DISCONNECT_NO_RETRY;
                            mPendingCommandHandler.sendMessageDelayed(msg, 1 * 1000);
                        } else {
                            Log.i(TAG,"BLEService onDescriptorWrite SetState to CONNECTED");
                            setConnectionState(MMXConnectionState.Connected);
                        }
                    } else {
                        Log.i(TAG,"BLEService onDescriptorWrite SetState to CONNECTED");
                        setConnectionState(MMXConnectionState.Connected);
                    }
                    // The link is up, so any reconnect armed by bonding is spent.
                    m_pendingReconnect = false;

                    // The flag is cleared before disconnecting, so a requested disconnect is
                    // carried out once.
                    if (isDisconnectRequested()) {
                        setDisconnectRequested(false);
                        disconnectGatt();
                    }
                }
            }
            else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                Log.i(TAG,"BLEService onDescriptorWrite GATT_INSUFFICIENT_AUTHENTICATION");
            }

            // Pops the finished descriptor write, whatever its status, and starts the next queued
            // operation.
            boolean writeLockEnabled = true;
            sWriteLock.lock();
            try {
                if (mDescriptorActionsSent.size() > 0) {
                    DescriptorAction action = mDescriptorActionsSent.peek();
                    if (action.write
                        && action.descriptor.getUuid() == descriptor.getUuid()) {
                        mDescriptorActionsSent.remove();
                        sWriteLock.unlock();
                        writeLockEnabled = false;

                        processActionsQueues();
                    }
                }
            }
            finally {
                if (writeLockEnabled)
                    sWriteLock.unlock();
            }
        }
    };

    private void setDisconnectRequested(boolean value) {
        Log.i(TAG, "setDisconnectRequest=" + value);
        mDisconnectRequested = value;
    }

    private boolean isDisconnectRequested() {
        return mDisconnectRequested;
    }

    /**
     * Same as connectGatt. PENDING_RECONNECT calls it after the bonding disconnect.
     */
    public void reconnect() {
        Log.i(TAG, "Reconnect to Gatt...");
        connectGatt();
    }

    /**
     * State is Connecting from the first line. Each failure path sets it back to Disconnected. On
     * success the result arrives later in onConnectionStateChange.
     */
    public void connectGatt() {

        setConnectionState(MMXConnectionState.Connecting);

        if (m_bluetoothManager == null) {
            m_bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (m_bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");

                handleConnectionFailure();
                setConnectionState(MMXConnectionState.Disconnected);
                return;
            }
        }

        // The adapter is fetched again on every attempt; only the manager is cached.
        m_bluetoothAdapter = m_bluetoothManager.getAdapter();

        if (m_bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");

            handleConnectionFailure();
            setConnectionState(MMXConnectionState.Disconnected);

            return;
        }

        if (mAddress == null) {
            Log.w(TAG, "Unspecified address.");

            handleConnectionFailure();
            setConnectionState(MMXConnectionState.Disconnected);

            return;
        }

        // A GATT left from an earlier connection to the same address is closed before a new one is
        // opened.
        if (m_connectedAddress != null
                && mAddress.equals(m_connectedAddress)
                && m_bluetoothGatt != null) {
            Log.i(TAG, "Close Gatt Client");

            m_bluetoothGatt.close();
            Log.d(TAG, "Unload the existing mBluetoothGatt instance");
            m_bluetoothGatt = null;
        }

        // Per-attempt notification bookkeeping is reset here.
        m_notificationFailure = 0;
        m_pendingSetupNotification = false;
        final BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(mAddress);

        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");

            handleConnectionFailure();
            setConnectionState(MMXConnectionState.Disconnected);

            return;
        }

        // Only the flag is reset. registerReceiver therefore registers again if this attempt needs
        // a bond.
        m_receiverRegistered = false;
        Log.i(TAG, "Connect to Gatt...");

        // autoConnect is false, so this is a direct connection attempt.
        m_bluetoothGatt = device.connectGatt(mContext, false, m_gattCallback);

        // If no GATT object is returned, the failure is reported and a no-retry disconnect follows
        // one second later.
        if (m_bluetoothGatt == null) {
            Log.w(TAG, "Unable to connect to Gatt.  Disconnecting...");

            handleConnectionFailure();
            setConnectionState(MMXConnectionState.Disconnected);

            Message msg = new Message();
            msg.what = PENDING_DISCONNECT_NO_RETRY;
            mPendingCommandHandler.sendMessageDelayed(msg, 1 * 1000); // 1 second
        }

        // Recorded even when the connect call failed.
        m_connectedAddress = mAddress;
    }

    /**
     * Returns without changing state when connectGatt never obtained an adapter. Otherwise it asks
     * the stack to disconnect and marks Disconnected at once, before the disconnect callback
     * closes and clears the GATT.
     */
    public void disconnectGatt() {
        Log.i(TAG, "disconnectGatt");

        if (m_bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (m_bluetoothGatt != null) {
            Log.i(TAG, "MTBLEService Disconnect Called Gatt disconnect");

            m_bluetoothGatt.disconnect();
        } else {
            Log.i(TAG, "Gatt is NULL");
        }

        setConnectionState(MMXConnectionState.Disconnected);
    }

    /**
     * Changes which service notification setup searches for. It takes effect on the next
     * PENDING_SET_UP_NOTIFICATION.
     */
    public void setServiceUUID(UUID serviceUUID) {
        m_serviceUUID = serviceUUID;
    }

    /**
     * Logs the payload as hex, then passes it on for reassembly.
     */
    protected void OnNotificationReceived(byte[] data) {
        Log.i(TAG, "OnNotificationReceived: " + TLVParser.getHexString(data));

        processData(data);
    }

    /**
     * Each packet is [counter, index, payload]. Index 0 also carries a type byte and a 4-byte
     * big-endian length at bytes 3 to 6, which is the layout getPackets produces. Packets of two
     * bytes or fewer are ignored. The message is delivered once the gathered payload equals the
     * announced length.
     */
    protected void processData(byte[] data) {
        if (data.length > 2) {

            byte mc = data[0];
            byte pdu = data[1];
            // A first packet restarts reassembly, dropping any unfinished message. Byte 2 is
            // skipped.
            if (pdu == 0) {
                if (data.length < 7) return;

                mReceivedMC = mc;
                mReceivedPDU = pdu;
                mReceivedPackets.clear();
                mReceivedMessageSize = 0;

                // Example: bytes 3 to 6 of 00 00 01 2C give 300. A 244-byte first packet then adds
                // 244 - 7 = 237 payload bytes.
                mExpectedMessageSize = (data[3] << 24) | ((data[4] & 0xFF) << 16) | ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
                Log.i(TAG, "ExpectedMessageSize: " + mExpectedMessageSize);

                int len = data.length - 7;
                if (len > 0) {
                    byte[] packetData = new byte[len];
                    System.arraycopy(data, 7, packetData, 0, len);

                    mReceivedMessageSize += len;
                    mReceivedPackets.add(packetData);
                }
            }
            else {
                // A packet is dropped when its counter differs from the current message. It is
                // also dropped when its index is not the one after the last accepted. After 0xFF
                // (-1 as a byte) comes 1, matching the sender, which skips 0 on wrap.
                if (mc != mReceivedMC) return;

                if (mReceivedPDU == -1) {
                    if (pdu != 1) return; // 1 instead of 0 since 0 is for the first packet
                }
                else {
                    byte pduTest = (byte) (mReceivedPDU + 1); // 0x7F is followed by 0x80
                    if (pdu != pduTest) return;
                }
                mReceivedPDU = pdu;

                int len = data.length - 2;
                // Payload that would exceed the announced length drops the packet. Continuing the
                // example, a 65-byte second packet adds 63, reaching exactly 300.
                if (mReceivedMessageSize + len > mExpectedMessageSize) return;

                if (len > 0) {
                    byte[] packetData = new byte[len];
                    System.arraycopy(data, 2, packetData, 0, len);

                    mReceivedMessageSize += len;
                    mReceivedPackets.add(packetData);
                }
            }

            Log.i(TAG, "ReceivedMessageSize: " + mReceivedMessageSize);
            // An announced length of 0 delivers an empty array right after the first packet.
            if (mReceivedMessageSize == mExpectedMessageSize) {
                // The stored payload pieces are joined in arrival order into one buffer for the
                // adapter.
                byte[] buffer = new byte[(int)mReceivedMessageSize];
                int index = 0;
                for (int i = 0; i < mReceivedPackets.size(); i++) {
                    byte[] packet = mReceivedPackets.get(i);
                    if (packet != null) {
                        System.arraycopy(packet, 0, buffer, index, packet.length);
                        index += packet.length;
                    }
                }

                if (mServiceAdapter != null) {
                    mServiceAdapter.OnDataReceived(buffer);
                }
            }
        }
    }


    /**
     * Sets the packet as the value of the host-to-device characteristic and queues its write, with
     * acknowledged write type. If the reader service is not found, the packet is dropped and only
     * logged.
     */
    protected void writeData(byte[] data) {
        BluetoothGattService gattService = getGattService();

        if (gattService != null) {
            Log.i(TAG, "BLEService Write Command");

            BluetoothGattCharacteristic charHostToDevice = gattService.getCharacteristic(UUID_DYNAFLEX_BLE_HOST_TO_DEVICE);

            charHostToDevice.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charHostToDevice.setValue(data);

            writeCharacteristic(charHostToDevice);
        } else {

            Log.i(TAG, "BLEService Write Command:gattService is Null");
        }
    }

    // Initialize the service
    @Override
    public void initialize(Context context, IMMXServiceAdapter serviceAdapter) {
        // Must run before connect; connectGatt and registerReceiver use the context stored here.
        mContext = context;
        mServiceAdapter = serviceAdapter;
    }

    // Connect to the service
    @Override
    public void connect() {
        // Connecting is allowed only from Disconnected; any other state makes this a no-op.
        if (mConnectionState != MMXConnectionState.Disconnected) {
            Log.i(TAG, "Service is not disconnected");
            return;
        }

        // Enables the bond-then-reconnect path and the disconnect-request check in
        // onDescriptorWrite. Any stale disconnect request is cleared first.
        m_ConnectionRetry = true;

        setDisconnectRequested(false);
        connectGatt();
    }

    // Disconnect from the service
    @Override
    public void disconnect() {
        // Nothing to do when already down or going down.
        if (mConnectionState == MMXConnectionState.Disconnected
            || mConnectionState == MMXConnectionState.Disconnecting) {
            return;
        }

        // An established link is dropped now. While connecting, the request is recorded instead,
        // and the connecting timeout disconnects if the link is still Connecting after 5 s.
        if (mConnectionState != MMXConnectionState.Connecting) {
            disconnectGatt();
        } else {
            if (!isDisconnectRequested()) {
                setDisconnectRequested(true);
                StartConnectingTimeout();
            }
        }
    }

    // Send data
    @Override
    public void sendData(byte[] data) {
        Log.d(TAG, "sendData data=" + TLVParser.getHexString(data));

        // The data is copied, so later changes to the caller's array do not alter what is sent.
        sDataLock.lock();

        SendRunnable runnable = new SendRunnable();
        runnable.mData = data.clone();

        sDataLock.unlock();

        // Runs on the caller's thread. The call returns only after every packet has been queued
        // and the pauses have elapsed.
        runnable.run();
    }

    /**
     * One queued characteristic operation; write false means a read.
     */
    private class CharacteristicAction {
        private boolean write;
        private BluetoothGattCharacteristic characteristic;
    }

    /**
     * One queued descriptor operation; write false means a read.
     */
    private class DescriptorAction {
        private boolean write;
        private BluetoothGattDescriptor descriptor;
    }

    /**
     * Runs the delayed connection steps on the Looper thread. Any exception thrown by a step is
     * caught and dropped, so for example a missing GATT ends that message with no effect.
     */
    private class PendingCommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "PendingCommandHandler");
            try {
                if (msg.what == PENDING_DISCOVERY) {
                    // Discovery starts only if the attempt is still Connecting. Its timeout uses
                    // the fresh timer and task installed by the preceding connect callback.
                    if (mConnectionState == MMXConnectionState.Connecting) {
                        Log.i(TAG, "Start Service Discovery...");

                        m_bluetoothGatt.discoverServices();

                        if (mConnectionTimeout > 0) {
                            mConnectionTimer.schedule(mConnectionTimerTask, mConnectionTimeout);
                        }
                    }
                } else if (msg.what == PENDING_SET_UP_NOTIFICATION) {
                    Log.i(TAG, "Enable Notification...");

                    // Only the service equal to m_serviceUUID, and only its device-to-host
                    // characteristic, gets the enable or disable request; arg1 greater than 0
                    // means enable.
                    List<BluetoothGattService> gattServices = getSupportedGattServices();
                    for (BluetoothGattService gattService : gattServices) {

                        Log.i(TAG, "enableBleNotification gattService UUID:{" + gattService.getUuid().toString() + "}");

                        if (m_serviceUUID.equals(gattService.getUuid())) {
                            Log.i(TAG, "enableBleNotification gattService found");

                            BluetoothGattCharacteristic charDeviceNotify = gattService.getCharacteristic(UUID_DYNAFLEX_BLE_DEVICE_TO_HOST);

                            if (charDeviceNotify != null) {
                                Log.i(TAG, "enableBleNotification charNotifyData CARDDATA found");

                                int charaProp = charDeviceNotify.getProperties();
                                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                    Log.i(TAG, "enableBleNotification setCharacteristicNotification for Len");
                                    setCharacteristicNotification(charDeviceNotify, msg.arg1 > 0);
                                }
                            }
                        }
                    }
                } else if (msg.what == PENDING_DISCONNECT_NO_RETRY) {
                    // Clears every bonding and reconnect flag, so the disconnect that follows ends
                    // in full teardown rather than a reconnect.
                    m_pendingBonding = false;
                    m_pendingConnect = false;
                    m_pendingReconnect = false;

                    if (mConnectionState != MMXConnectionState.Disconnected) {
                        Log.i(TAG, "PENDING_DISCONNECT_NO_RETRY:Disconnect...");
                        disconnectGatt();
                    }
                } else if (msg.what == PENDING_DISCONNECT) {
                    // Leaves m_pendingReconnect as the bond receiver set it, so the resulting
                    // disconnect callback reconnects.
                    m_pendingBonding = false;

                    if (mConnectionState != MMXConnectionState.Disconnected) {
                        Log.i(TAG, "PENDING_DISCONNECT:Disconnect...");
                        setConnectionState(MMXConnectionState.Disconnecting);
                        disconnectGatt();
                    }
                } else if (msg.what == PENDING_RECONNECT) {
                    Log.i(TAG, "PENDING_RECONNECT:Reconnecting...");

                    // A new attempt goes through connectGatt again and repeats the bond check in
                    // the connect callback.
                    m_pendingConnect = false;
                    reconnect();
                } else {

                    Log.i(TAG, "Unknown State");
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Runs on the disconnect Timer thread. It marks Disconnected and leaves the actual disconnect
     * to the handler thread one second later.
     */
    class DisconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            setConnectionState(MMXConnectionState.Disconnected);
            Message msg = new Message();
            msg.what = PENDING_DISCONNECT_NO_RETRY;
            mPendingCommandHandler.sendMessageDelayed(msg, 1000); // 1 second
        }
    }

    /**
     * Fires when discovery or reconnect takes longer than mConnectionTimeout. It marks
     * Disconnecting, then posts a no-retry disconnect for one second later.
     */
    class ConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "ConnectionTimerTask");
            setConnectionState(MMXConnectionState.Disconnecting);
            Message msg = new Message();
            msg.what = PENDING_DISCONNECT_NO_RETRY;
            mPendingCommandHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Sends one message. Progress is reported before each packet as i * 100 / nPackets; with 3
     * packets that gives 0, 33 and 66, then 100 after the last.
     */
    class SendRunnable implements Runnable {
        public byte[] mData = null;

        public void run() {
            Log.i(TAG, "sendData");

            sSendLock.lock();
            Log.i(TAG, "sendLock locked");

            // The counter is read and then incremented, so each message gets its own value,
            // wrapping from 0x7F to 0x80 and from 0xFF to 0x00.
            List<byte[]> Packets = getPackets(mMessageCounter++, mData);

            int nPackets = Packets.size();
            Log.i(TAG, "sendData: nPackets=" + nPackets);

            for (int i = 0; i < nPackets; i++) {
                int progress = i * 100 / nPackets;
                raiseOnDataProgress(progress);

                Log.d(TAG, "Sending Packet " + i);
                byte[] Packet = Packets.get(i);
                Log.i(TAG, "Packet=" + TLVParser.getHexString(Packet));

                writeData(Packet);
                Log.i(TAG, "Sent Packet " + i);

                try {
                    // A 10 ms pause separates queued writes; writeData itself only queues.
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

            Log.i(TAG, "Packets Sent=" + nPackets);

            raiseOnDataProgress(100);

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }

            // The lock is released only after the final pause.
            sSendLock.unlock();
            Log.i(TAG, "sendLock unlocked");
        }
    }

    /**
     * Frames data as [type 0][4-byte length][data] and cuts the result into chunks of at most 242
     * bytes, each prefixed with the counter and an index. Example: 300 bytes of data give a
     * 305-byte frame, then packets of 244 bytes (index 0) and 65 bytes (index 1). Data of four
     * bytes or fewer yields an empty list, so nothing is sent.
     */
    protected static List<byte[]> getPackets(byte messageCounter, byte[] data) {
        List<byte[]> Packets = new ArrayList<>();

        int size = data.length;
        if (size > 4) {
            byte[] Buffer = new byte[size + 5];  // 5: 1 for Communication Type + 4 for Data Length
            byte[] LenBuffer = getLengthArray(4, size);

            Log.i(TAG, "Length Bytes: " + TLVParser.getHexString(LenBuffer));

            Buffer[0] = 0; // Communication Type (1 byte)
            Buffer[1] = LenBuffer[0]; // Length (4 bytes)
            Buffer[2] = LenBuffer[1];
            Buffer[3] = LenBuffer[2];
            Buffer[4] = LenBuffer[3];
            System.arraycopy(data, 0, Buffer, 5, data.length);

            int index = 0;
            byte pdu = 0x00;

            while (index < Buffer.length) {
                int packetDataSize = Buffer.length - index;
                if (packetDataSize > 242) {
                    // 242 leaves room for the Message Counter and Packet Data Unit bytes
                    packetDataSize = 242;
                }

                byte[] Packet = new byte[packetDataSize + 2]; // data length + 1 for Message Counter + 1 for Packet Data Unit
                Packet[0] = messageCounter; // Message Counter, always first byte
                // Indexes run 0, 1, ..., 0xFF, then 1 again. 0 is never reused, because it marks
                // the first packet to the receiver.
                Packet[1] = pdu++; // Packet Data Unit, always second byte

                if (pdu == 0x00) {
                    pdu = 0x01;
                }

                // Copy the packet raw data
                System.arraycopy(Buffer, index, Packet, 2, packetDataSize);

                index += packetDataSize;

                Log.i(TAG, "Packet Data: " + TLVParser.getHexString(Packet));
                Packets.add(Packet);
            }
        }

        return Packets;
    }

    /**
     * Writes Value big-endian into Len bytes, keeping its low-order bytes. Example: Len 4 and
     * Value 300 give 00 00 01 2C.
     */
    protected static byte[] getLengthArray(int Len, int Value) {
        byte[] LenArray = new byte[Len];

        for (int i = 0, j = Len; i < Len; i++) {
            j--;
            LenArray[i] = (byte) ((Value >> (j * 8)) & 0xFF);
        }

        return LenArray;
    }

}
