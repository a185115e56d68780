/*
 * Calls MohidManager and MohidDataConnector over real HTTP against the BackendServer that HubTest
 * starts, pointing them at it by writing hostUrl into the default shared preferences before each
 * test. Most tests first call authenticated(), because the later calls build their URLs from the
 * addresses that authentication stores. Replies arrive on background threads, so each check loops
 * in Hub.waitFor, which also runs the main looper, until the result shows up in one of three
 * places: the told list, ShadowLog or the server's recorded posts.
 */
package com.gallenex.mtap

import android.app.Application
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallenex.mtap.utils.IMohidController
import com.gallenex.mtap.utils.MohidManager
import android.util.Base64
import com.gallenex.mymohid.mohiddataconnector.MohidDataConnector
import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** MohidManager's calls into MohidDataConnector against the backend stand-in, each to where it ends. */
@RunWith(AndroidJUnit4::class)
class MohidCallsTest : HubTest() {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the default SharedPreferences anew and sees what MohidManager
     * has written since.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val told = mutableListOf<String>()     // what the delegate was told
    /**
     * Overrides only the subscribe, heartbeat and search callbacks; the interface must give the
     * others bodies, which the single-method delegates below also rely on.
     */
    private val delegate = object : IMohidController {
        override fun OnSubscribeResultMohid(respType: String) { told += "subscribe $respType" }
        override fun OnHearbeatResponseMohid(respType: String) { told += "heartbeat $respType" }
        override fun OnUserSearchResultMohid(result: String) { told += result }
    }
    private lateinit var host: String

    @Before fun setUp() {
        // The expected addresses below all begin with exactly this string, so they hold whatever
        // form the loopback address takes.
        host = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.port()}"
        // commit() writes synchronously, so hostUrl is stored before any request in the test reads
        // it.
        prefs.edit().putString("hostUrl", "$host/masjid/plus/api/get_default_host/").commit()
    }

    /**
     * Matches a whole message exactly, not a substring, on any line logged under the tag during
     * the test.
     */
    private fun logged(tag: String, msg: String) = ShadowLog.getLogsForTag(tag).any { it.msg == msg }

    /** A manager whose autheticateMohid(KEY) has stored the masjid's addresses. */
    private fun authenticated() = MohidManager(delegate, context).also {
        it.autheticateMohid(Hub.KEY, null)
        // The prefix test tells a real address apart from the "NONE" that a failed authentication
        // leaves in postUrl (see unknownKeyStoresNoAddress).
        assertTrue(Hub.waitFor { prefs.getString("postUrl", "")!!.startsWith(host) })
    }

    @Test fun authenticateStoresTheMasjidAddresses() {
        authenticated()
        assertEquals("$host/tx/austin/annoor/masjid/plus/api", prefs.getString("postUrl", null))
        // getUrl is postUrl with /get_categories appended.
        assertEquals("$host/tx/austin/annoor/masjid/plus/api/get_categories", prefs.getString("getUrl", null))
        assertEquals(Hub.KEY, prefs.getString("kiosk_key", null))
    }

    /**
     * Two failures through one connector: a key refused before any request, then a decodable key
     * whose host reply leads to a port nobody listens on.
     */
    @Test fun mpmKeyThatIsNotBase64OrWhoseHostIsUnreachableIsReported() {
        val errors = mutableListOf<String>()
        val connector = MohidDataConnector(MohidManager(object : IMohidController {
            override fun OnNetworkErrorMohid(errorCode: Int, message: String?, tag: String) { errors += tag }
        }, context), context)
        // The assertion runs at once with no wait, so this refusal and its toast happen
        // synchronously within authenticateUser.
        connector.authenticateUser("HUB47", 2)
        assertEquals("Key Error. Please re-enter MPM Key", ShadowToast.getTextOfLatestToast())

        // Binds a free port and closes it at once, so nothing is listening on it.
        val nobody = ServerSocket(0).use { it.localPort }
        // The host reply points at the port just closed, so the authenticate request that follows
        // cannot connect.
        val reply = """{"prefix":"http://","subdomain":"127.0.0","postfix":"1:$nobody"}""".toByteArray()
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path gets this same reply, sent with its exact length.
        http.createContext("/") { it.sendResponseHeaders(200, reply.size.toLong()); it.responseBody.use { o -> o.write(reply) } }
        http.start()
        prefs.edit().putString("hostUrl", "http://127.0.0.1:${http.address.port}/host/").commit()
        // NO_WRAP keeps a line break out of the encoded key.
        connector.authenticateUser(Base64.encodeToString("HUB4711~1".toByteArray(), Base64.NO_WRAP), 2)
        // The network error callback reports the failed request by its tag.
        assertTrue(Hub.waitFor { "REQTYPE_AUTHENTICATE" in errors })
        http.stop(0)
    }

    @Test fun dataModelKeepsWhatTheServerSent() {
        var model: MohidDataModel? = null
        MohidManager(object : IMohidController { override fun OnUpdateDataMohid(data: MohidDataModel) { model = data } }, context)
            .updateInfo(Hub.KEY, "127.0.0", "tx", "austin", "annoor", "1:${server.port()}")
        assertTrue(Hub.waitFor { model != null })
        // Both values come from what the server sent: an empty second address line and the city.
        assertEquals(listOf("", "Austin"), listOf(model!!.address_2, model!!.address_city))

        val fresh = MohidDataModel()                   // JSON given to a new model is read on first use
        fresh.frJsonStr = server.data.getJSONObject("fundraiser").toString()
        assertEquals("Annual Fundraising Dinner", fresh.frInfo.fr_title)
        // initKIOSKInfo returns a model whose kiosk_key is taken from the given JSON.
        assertEquals("K1", fresh.initKIOSKInfo(JSONObject(mapOf("kiosk_key" to "K1", "kiosk_label" to "Lobby"))).kiosk_key)
    }

    @Test fun unknownKeyStoresNoAddress() {
        MohidManager(delegate, context).autheticateMohid("NOPE", null)
        // The retry toast marks the failed download; only after it are the stored values checked.
        assertTrue(Hub.waitFor { ShadowToast.getTextOfLatestToast() == "Re-trying Settings Download..." })
        assertEquals("NONE", prefs.getString("postUrl", null))
        // A refused key is not stored.
        assertFalse(prefs.contains("kiosk_key"))
    }

    @Test fun versionCheckLogsTheNewerVersionsLocation() {
        val manager = authenticated()
        manager.checkLatestAvailableVersion(210)       // above 199: the pro line, at 230
        // ShadowLog keeps every message of the test, so the second wait below only passes on the
        // other URL, not on this line again.
        assertTrue(Hub.waitFor { logged("FHD_DBG", "UPDATE AVAILABLE:true [https://downloads.example/apk/app_pro.apk]") })
        manager.checkLatestAvailableVersion(100)       // the plain line, at 120
        assertTrue(Hub.waitFor { logged("FHD_DBG", "UPDATE AVAILABLE:true [https://downloads.example/apk/app.apk]") })
    }

    @Test fun subscribeReplyReachesTheDelegate() {
        authenticated().subscribeUser(mapOf("email" to "amina@mail.example"))
        assertTrue(Hub.waitFor { "subscribe SUCCESS" in told })
        // single() also proves that exactly one subscribe_list post went out.
        assertEquals("amina@mail.example", server.posts("subscribe_list").single()["email"])
    }

    @Test fun regIdReplyIsLogged() {
        authenticated().sendRegId("token-1")
        // The registration reply reaches no delegate; it only shows up in the log under tag MDC.
        assertTrue(Hub.waitFor { logged("MDC", "TRANSTYPE_REG_IDresponse:SUCCESS") })
        assertEquals("token-1", server.posts("store_reg_id").single()["reg_id"])
    }

    @Test fun heartbeatReplyReachesTheDelegate() {
        authenticated().sendHeartBeat(mapOf("kiosk_key" to Hub.KEY))
        assertTrue(Hub.waitFor { "heartbeat SUCCESS" in told })
    }

    /**
     * A tap through the full hub path records the donation on the backend; searching by the
     * reader's serial must then return it.
     */
    @Test fun searchFindsTheDonationATapRecorded() {
        val (_, reader) = Hub.launchWithArmedReader(server)
        assertTrue(Hub.tap(reader))
        assertTrue(Hub.waitFor { server.posts("add_donation").isNotEmpty() })
        MohidManager(delegate, context).searchUser(mapOf("device_sn" to "B4C5D6E"))
        // The search result string goes straight into told, and single() below also proves that no
        // other callback fired.
        assertTrue(Hub.waitFor { told.isNotEmpty() })
        val found = JSONArray(told.single()).getJSONObject(0)
        // id 1 is the first donation recorded; amount 10 and category 2 are the defaults
        // launchWithArmedReader registers.
        assertEquals(listOf("1", "10", "2"), listOf(found["id"], found["amount"], found["category_id"]))
    }
}
