// Stand-in for the card reader SDK: the card readers this machine pretends to have. A test or run names
// them (setUp), presents cards (presentCard), declines (decline), drops the link (dropLink) and reads what
// the app sent them (tunes, commands). Events reach the subscriber later, on the main looper.
package com.syvivia.mobile.android.mtusdk

import android.os.Handler
import android.os.Looper
import com.syvivia.mobile.android.mtusdk.common.TLVParser

class StandInReader private constructor(name: String) : EventPublisher(), IDevice, IDeviceControl {

    companion object {
        private val readers = LinkedHashMap<String, StandInReader>()

        /** The readers by name (the Firestore device_name); a name already set up keeps its reader. */
        @JvmStatic
        fun setUp(names: List<String>) {
            readers.keys.retainAll(names.toSet())
            names.forEach { readers.getOrPut(it) { StandInReader(it) } }
        }

        @JvmStatic
        fun readers(): List<StandInReader> = readers.values.toList()

        @JvmStatic
        fun get(name: String): StandInReader? = readers[name]
    }

    private val info = DeviceInfo(name, "", "")
    private val connection = ConnectionInfo(DeviceType.MMS, ConnectionType.BLUETOOTH_LE_EMV)
    private var state = ConnectionState.Disconnected

    /** The amount the reader is armed with; null while no transaction waits for a card. */
    var armedAmount: String? = null
        private set

    /** Upper-case hex of each send() while linked (the app's tunes), oldest first. */
    val tunes = mutableListOf<String>()

    /** Each other call that reached the reader, e.g. "open", "startTransaction 10", "deviceReset". */
    val commands = mutableListOf<String>()

    /** A card tapped on the armed reader: an AuthorizationRequest with the card's TLVs (values in hex). */
    fun presentCard(cardType: String, ksn: String, sreData: String): Boolean {
        if (state != ConnectionState.Connected || armedAmount == null) return false
        armedAmount = null
        val text = "DFDF52" + "%02X".format(cardType.length / 2) + cardType +
            "DFDF56" + "%02X".format(ksn.length / 2) + ksn +
            "DFDF59" + "82" + "%04X".format(sreData.length / 2) + sreData
        post(EventType.AuthorizationRequest, BaseData(TLVParser.getByteArrayFromHexString(text.uppercase())))
        return true
    }

    /** The armed transaction ends without a card read: the message (e.g. DECLINED, TIMEOUT), then WELCOME. */
    @JvmOverloads
    fun decline(message: String = "DECLINED"): Boolean {
        if (armedAmount == null) return false
        armedAmount = null
        post(EventType.DisplayMessage, BaseData(message))
        post(EventType.DisplayMessage, BaseData("WELCOME"))
        return true
    }

    /** The link is lost (reader out of reach or switched off); open() brings it back. */
    fun dropLink() {
        if (state != ConnectionState.Disconnected) linkTo(ConnectionState.Disconnected)
    }

    private fun post(type: EventType, data: IData) {
        Handler(Looper.getMainLooper()).post { sendEvent(type, data) }
    }

    private fun linkTo(newState: ConnectionState) {
        if (newState == ConnectionState.Connected) state = ConnectionState.Connecting
        armedAmount = null
        Handler(Looper.getMainLooper()).post {
            state = newState
            sendEvent(EventType.ConnectionState, BaseData(newState.name.lowercase()))
        }
    }

    private fun accepts(command: String): Boolean {
        if (state != ConnectionState.Connected) return false
        commands += command
        return true
    }

    override fun getDeviceInfo() = info
    override fun getConnectionInfo() = connection
    override fun getDeviceControl(): IDeviceControl = this
    // The stand-in reader has no files, images, firmware or keys to configure.
    override fun getDeviceConfiguration(): IDeviceConfiguration? = null
    override fun getConnectionState() = state
    override fun subscribeAll(subscriber: IEventSubscriber) = addSubscriber(subscriber)
    override fun unsubscribeAll(subscriber: IEventSubscriber) = removeSubscriber(subscriber)

    override fun startTransaction(transaction: ITransaction): Boolean {
        if (!accepts("startTransaction ${transaction.Amount()}")) return false
        armedAmount = transaction.Amount()
        return true
    }

    override fun cancelTransaction(): Boolean {
        if (!accepts("cancelTransaction")) return false
        if (armedAmount != null) {
            armedAmount = null
            post(EventType.DisplayMessage, BaseData("WELCOME"))
        }
        return true
    }

    override fun requestPIN(request: PINRequest) = accepts("requestPIN")
    override fun requestPAN(panRequest: PANRequest, pinRequest: PINRequest) = accepts("requestPAN")
    override fun requestSignature() = accepts("requestSignature")
    override fun sendSelection(data: IData) = accepts("sendSelection ${data.StringValue()}")
    override fun sendAuthorization(data: IData) = accepts("sendAuthorization ${data.StringValue()}")
    override fun sendNFCCommand(command: IData, lastCommand: Boolean, encrypt: Boolean) =
        accepts("sendNFCCommand ${command.StringValue()}")
    override fun sendClassicNFCCommand(command: IData, lastCommand: Boolean, encrypt: Boolean) =
        accepts("sendClassicNFCCommand ${command.StringValue()}")
    override fun sendDESFireNFCCommand(command: IData, lastCommand: Boolean, encrypt: Boolean) =
        accepts("sendDESFireNFCCommand ${command.StringValue()}")

    override fun open(): Boolean {
        commands += "open"
        linkTo(ConnectionState.Connected)
        return true
    }

    override fun close(): Boolean {
        if (!accepts("close")) return false
        linkTo(ConnectionState.Disconnected)
        return true
    }

    override fun send(data: IData): Boolean {
        if (state != ConnectionState.Connected) return false
        tunes += TLVParser.getHexString(data.ByteArray())
        return true
    }

    /** Resets: reports operation_done,1F01, then the link drops as the reader restarts. */
    override fun deviceReset(): Boolean {
        if (!accepts("deviceReset")) return false
        post(EventType.OperationStatus, BaseData("operation_done,1F01"))
        linkTo(ConnectionState.Disconnected)
        return true
    }

    override fun showBarCode(request: BarCodeRequest, timeout: Byte, extraData: ByteArray?) = accepts("showBarCode")
    override fun startBarCodeReader(timeout: Byte, barCodeType: Byte) = accepts("startBarCodeReader")
    override fun showImage(imageId: Byte) = accepts("showImage $imageId")
    override fun showImage(image: ImageData, timeout: Byte) = accepts("showImage")
    override fun displayMessage(messageId: Byte, timeout: Byte) = accepts("displayMessage $messageId")
}
