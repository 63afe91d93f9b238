/*
 * Drives SentinelPlugin through the stub channels and a Robolectric activity, checking each
 * method-channel answer, the VPN-consent and permission round trips, the saved preferences,
 * clipboard events and the protection notification. It also checks SentinelVpnService's DNS
 * replies to hand-built packets. Before every test, attach() clears the static domain map and
 * attaches a fresh plug-in to the test's messenger and binding. Reply collects whatever a call
 * gets, so a call that waits on the user has an empty list until the test feeds onActivityResult
 * or onRequestPermissionsResult into the binding. The plug-in is expected to use request codes 100
 * for VPN consent, 101 for SMS, 102 for call screening and 104 for notifications.
 */
package com.garrono.sentinel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.VpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SentinelPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so the activity, binding, messenger and events
     * list start fresh every time.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    private val messenger = BinaryMessenger()
    private val events = ArrayList<Any?>()

    /** Every answer that one call gets: a value, "error CODE" or "not implemented". */
    private class Reply : MethodChannel.Result {
        // A list, so a call answered twice or never shows up in the assertion.
        val answers = ArrayList<Any?>()
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error $errorCode") }
        override fun notImplemented() { answers.add("not implemented") }
    }

    /**
     * Arguments become a Map<String, String>, the shape MethodCall.argument reads; on picks a
     * messenger whose plug-in has no activity.
     */
    private fun call(method: String, vararg args: Pair<String, String>, on: BinaryMessenger = messenger) =
        Reply().also { on.invokeMethod("com.garrono.sentinel/android", method, mapOf(*args), it) }

    @Before
    fun attach() {
        // The domain map is static companion state, so it must be cleared or it would carry
        // entries between tests.
        SentinelVpnService.blockedDomains.clear()
        SentinelPlugin().apply {
            onAttachedToEngine(FlutterPluginBinding(app, messenger))
            onAttachedToActivity(binding)
        }
        // Listening works only after attaching, because the stub's listen needs the plug-in's
        // stream handler.
        messenger.listen("com.garrono.sentinel/events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
        })
    }

    @Test
    fun startsInItsHostAndAnswersUnknownMethodsNotImplemented() {
        // Preferences start empty, so the blocked-number list is empty.
        assertEquals(listOf(emptyList<String>()), call("getBlockedNumbers").answers)
        assertEquals(listOf("not implemented"), call("bogus").answers)
    }

    @Test
    fun vpnWaitsForConsentThenStartsAndStops() {
        // A non-null prepare result makes VpnService.prepare give a consent intent, as before the
        // user agrees.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val start = call("startVpnService")
        // 100 is the consent request code; the call stays unanswered until the result arrives.
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(emptyList<Any?>(), start.answers)

        // true means the plug-in's listener took request 100.
        assertTrue(binding.onActivityResult(100, Activity.RESULT_OK, null))
        assertEquals(listOf(true), start.answers)
        val startIntent = shadowOf(app).nextStartedService
        assertEquals("com.garrono.sentinel.START_VPN", startIntent.action)
        assertEquals(SentinelVpnService::class.java.name, startIntent.component!!.className)
        // Robolectric has no tunnel device: establish() gives null and the service stops itself
        val started = Robolectric.buildService(SentinelVpnService::class.java, startIntent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(started).isStoppedBySelf)

        assertEquals(listOf(true), call("stopVpnService").answers)
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals("com.garrono.sentinel.STOP_VPN", stopIntent.action)
        // stopVpn ends with stopSelf, so the stopped service reports isStoppedBySelf too.
        val stopped = Robolectric.buildService(SentinelVpnService::class.java, stopIntent).create().startCommand(0, 2).get()
        assertTrue(shadowOf(stopped).isStoppedBySelf)
    }

    @Test
    fun vpnRefusedAllowedBeforeOrWithoutActivity() {
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val refused = call("startVpnService")
        // After a refusal, the call fails with VPN_DENIED and no service is started.
        binding.onActivityResult(100, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("error VPN_DENIED"), refused.answers)
        assertNull(shadowOf(app).nextStartedService)

        // With consent already given, the call is answered at once, without any screen.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf(true), call("startVpnService").answers)
        assertEquals("com.garrono.sentinel.START_VPN", shadowOf(app).nextStartedService.action)

        // A plug-in attached to an engine but never to an activity.
        val bare = BinaryMessenger().also { SentinelPlugin().onAttachedToEngine(FlutterPluginBinding(app, it)) }
        assertEquals(listOf("error NO_ACTIVITY"), call("startVpnService", on = bare).answers)
    }

    /** An IPv4/UDP packet from 10.7.0.1:40000 to 10.7.0.53:[port] asking for [name]. */
    private fun query(name: String, port: Int = 53): ByteArray {
        // DNS header: ID 0x1234, flags 0x0100 (recursion desired), one question and zero other
        // counts. The size 18 + name.length is 12 header bytes, name.length + 2 for the length
        // bytes and the final zero, and 4 for QTYPE and QCLASS: 33 for ads.example.com.
        val dns = ByteBuffer.allocate(18 + name.length).putShort(0x1234).putShort(0x0100).putShort(1).putShort(0).putInt(0)
        name.split('.').forEach { dns.put(it.length.toByte()).put(it.toByteArray()) }
        // QTYPE 1 (A) and QCLASS 1 (IN).
        dns.put(0).putShort(1).putShort(1)
        // The header checksum is left zero, and handlePacket never reads it; 40000.toShort() is
        // negative but writes the bytes 0x9C 0x40.
        return ByteBuffer.allocate(28 + dns.capacity()).put(0x45).put(0).putShort((28 + dns.capacity()).toShort())
            .putInt(0).put(64).put(17).putShort(0).put(byteArrayOf(10, 7, 0, 1, 10, 7, 0, 53))
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + dns.capacity()).toShort()).putShort(0)
            .put(dns.array()).array()
    }

    /** The DNS answer's response code, once its packet goes back to the sender with a valid header checksum. */
    private fun rcode(reply: ByteArray?): Int {
        // A null reply fails the test here.
        val ip = ByteBuffer.wrap(reply!!)
        // Source and destination are swapped back.
        assertEquals(byteArrayOf(10, 7, 0, 53, 10, 7, 0, 1).toList(), reply.copyOfRange(12, 20).toList())
        // Masking with 0xFFFF undoes the sign of ports above 32767.
        assertEquals(listOf(53, 40000), listOf(ip.getShort(20).toInt() and 0xFFFF, ip.getShort(22).toInt() and 0xFFFF))
        // When the checksum is right, summing all ten header words, checksum included, gives
        // 0xFFFF after folding.
        assertEquals(0xFFFF, (0 until 20 step 2).sumOf { ip.getShort(it).toInt() and 0xFFFF }.let { (it and 0xFFFF) + (it shr 16) })
        // The query's ID 0x1234 comes back unchanged.
        assertEquals(listOf(0x12, 0x34), listOf(reply[28].toInt(), reply[29].toInt()))
        assertEquals(0x80, reply[30].toInt() and 0x80)
        // RCODE is the low nibble of byte 31: 3 is NXDOMAIN and 0 is no error.
        return reply[31].toInt() and 0x0F
    }

    /** The device's part of protect(): Robolectric's JVM has no DatagramSocket.getFileDescriptor$, and no VPN to route around. */
    @Implements(VpnService::class)
    class ShadowProtectingVpnService : ShadowVpnService() {
        /**
         * Replaces only protect(DatagramSocket) and reports success without touching the socket.
         */
        @Implementation
        protected fun protect(socket: DatagramSocket) = true
    }

    @Test
    @Config(shadows = [ShadowProtectingVpnService::class])
    fun blockedDomainsAreAnsweredNxdomainAndOthersForwarded() {
        // A loopback resolver on a free port.
        val resolver = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread {
            // Exactly two questions are forwarded: example.org, and ads.example.com once
            // unblocked. The resolver echoes each with the response bit set, so the rcode stays 0
            // from the query's flags 0x0100.
            repeat(2) {
                val packet = DatagramPacket(ByteArray(512), 512)
                resolver.receive(packet)
                packet.data[2] = (packet.data[2].toInt() or 0x80).toByte()
                resolver.send(packet)
            }
        }
        SentinelVpnService.upstreamDns = InetSocketAddress(InetAddress.getLoopbackAddress(), resolver.localPort)

        // The mixed-case argument is stored lowercase, as the next line checks.
        assertEquals(listOf(true), call("addBlockedDomain", "domain" to "Ads.Example.com").answers)
        assertEquals(setOf("ads.example.com"), app.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE).getStringSet("domains", null))
        // Emptied so that the next assertion proves startVpn reloads the map from preferences.
        SentinelVpnService.blockedDomains.clear()
        val startIntent = Intent(app, SentinelVpnService::class.java).setAction("com.garrono.sentinel.START_VPN")
        // establish() gives null here and the service stops itself, but the map is already loaded
        // and handlePacket needs no tunnel.
        val service = Robolectric.buildService(SentinelVpnService::class.java, startIntent).create().startCommand(0, 1).get()
        assertEquals(mapOf("ads.example.com" to true), SentinelVpnService.blockedDomains)

        assertEquals(3, rcode(service.handlePacket(query("ads.example.com"))))
        // A subdomain of a blocked name is blocked too, whatever its case.
        assertEquals(3, rcode(service.handlePacket(query("track.ADS.example.com"))))
        assertEquals(0, rcode(service.handlePacket(query("example.org"))))
        assertEquals(listOf(true), call("removeBlockedDomain", "domain" to "ads.Example.com").answers)
        // handlePacket reads only blockedDomains, so this shows the removal reached the live map.
        assertEquals(0, rcode(service.handlePacket(query("ads.example.com"))))
        // Not port 53, so there is no reply at all.
        assertNull(service.handlePacket(query("ads.example.com", port = 80)))
        resolver.close()

        // A missing domain argument is an INVALID_ARG error.
        assertEquals(listOf("error INVALID_ARG"), call("addBlockedDomain").answers)
        assertEquals(listOf("error INVALID_ARG"), call("removeBlockedDomain").answers)
    }

    @Test
    fun smsFilterAsksForItsPermissionsAndTakesTheAnswer() {
        // The call waits until the permission result is delivered below.
        val asked = call("enableSmsFilter")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS), request.requestedPermissions.toList())
        binding.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf(true), asked.answers)

        // Once both permissions are granted, the call is answered true without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        assertEquals(listOf(true), call("enableSmsFilter").answers)
        assertEquals(listOf(true), call("disableSmsFilter").answers)
        assertEquals(listOf(true), call("markSmsAsSpam", "sender" to "+15550002").answers)
    }

    @Test
    fun deniedPermissionsMayBeAskedAgainUnlessPermanentlyDenied() {
        // With a rationale to show for READ_SMS, a denial is expected to answer false rather than
        // an error.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true)
        val denied = call("enableSmsFilter")
        binding.onRequestPermissionsResult(101, shadowOf(activity).lastRequestedPermission.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(false), denied.answers)

        // No rationale is set for the phone permissions, so denying all three is expected to give
        // PERMISSION_PERMANENTLY_DENIED.
        val screening = call("enableCallScreening")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(102, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS), request.requestedPermissions.toList())
        binding.onRequestPermissionsResult(102, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(listOf("error PERMISSION_PERMANENTLY_DENIED"), screening.answers)

        // Answering calls is asked for too, but call screening works without it
        val partly = call("enableCallScreening")
        // Granted in the shadow as well, so the delivered results and any later check agree.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        binding.onRequestPermissionsResult(102, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(true), partly.answers)
        // Now answered at once, with no new request.
        assertEquals(listOf(true), call("enableCallScreening").answers)
        assertEquals(listOf(true), call("disableCallScreening").answers)

        // Without an activity, both asking calls fail with NO_ACTIVITY.
        val bare = BinaryMessenger().also { SentinelPlugin().onAttachedToEngine(FlutterPluginBinding(app, it)) }
        assertEquals(listOf("error NO_ACTIVITY"), call("enableSmsFilter", on = bare).answers)
        assertEquals(listOf("error NO_ACTIVITY"), call("requestPermission", "permission" to "sms", on = bare).answers)
    }

    @Test
    fun blockedNumbersKeepWhatWasAddedAndNotRemoved() {
        assertEquals(listOf(true), call("addBlockedNumber", "number" to "+15550001").answers)
        assertEquals(listOf(true), call("addBlockedNumber", "number" to "+15550002").answers)
        assertEquals(listOf(true), call("removeBlockedNumber", "number" to "+15550001").answers)
        assertEquals(listOf(listOf("+15550002")), call("getBlockedNumbers").answers)
        // Numbers are kept as a string set under numbers in sentinel_blocked.
        assertEquals(setOf("+15550002"), app.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE).getStringSet("numbers", null))
        assertEquals(listOf("error INVALID_ARG"), call("addBlockedNumber").answers)
        assertEquals(listOf("error INVALID_ARG"), call("removeBlockedNumber").answers)
    }

    @Test
    fun clipboardChangesAreSentWhileMonitoring() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard gives null.
        assertEquals(listOf(null), call("getClipboard").answers)
        // Started twice, yet the clip below must give exactly one event, so a second start adds no
        // second listener.
        repeat(2) { assertEquals(listOf(true), call("startClipboardMonitor").answers) }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/pay"))
        assertEquals(listOf(mapOf("type" to "clipboard_changed", "content" to "https://example.com/pay")), events)
        assertEquals(listOf("https://example.com/pay"), call("getClipboard").answers)

        assertEquals(listOf(true), call("stopClipboardMonitor").answers)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "later"))
        // After stopping, the new clip sends nothing.
        assertEquals(1, events.size)
    }

    @Test
    fun permissionsAreCheckedAndRequestedByName() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // storage is expected to be true although no storage permission is granted here;
        // notification is expected to be false.
        assertEquals(listOf(mapOf("sms" to true, "phone" to false, "storage" to true, "notification" to false)), call("checkPermissions").answers)
        assertEquals(listOf(true), call("requestPermission", "permission" to "sms").answers)
        assertEquals(listOf(true), call("requestPermission", "permission" to "storage").answers)

        val notification = call("requestPermission", "permission" to "notification")
        // 104 is the notification request code.
        assertEquals(104, shadowOf(activity).lastRequestedPermission.requestCode)
        // A denial answers false.
        binding.onRequestPermissionsResult(104, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(false), notification.answers)

        assertEquals(listOf("error UNKNOWN_PERMISSION"), call("requestPermission", "permission" to "camera").answers)
        assertEquals(listOf("error INVALID_ARG"), call("requestPermission").answers)
    }

    @Test
    fun protectionNotificationOpensTheLauncherActivity() {
        // A launcher activity must exist for the notification's content intent.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val protection = app.getSharedPreferences("sentinel_protection", Context.MODE_PRIVATE)

        assertEquals(listOf(true), call("showProtectionNotification").answers)
        // The protection notification uses ID 2; the VPN's own notification uses 1.
        val shown = notifications.getNotification(2)
        assertEquals("sentinel_protection_channel", shown.channelId)
        // savedIntent is the intent wrapped in the PendingIntent.
        assertEquals(launcher, shadowOf(shown.contentIntent).savedIntent.component)
        assertTrue(protection.getBoolean("protection_active", false))

        assertEquals(listOf(true), call("hideProtectionNotification").answers)
        assertNull(notifications.getNotification(2))
        // The default of true proves that false was written, not merely left unset.
        assertEquals(false, protection.getBoolean("protection_active", true))
    }
}
