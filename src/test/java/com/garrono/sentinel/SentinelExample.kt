// The start: does the Flutter host's part for SentinelPlugin under Robolectric, the Android host here, then
// sends the calls in -Dcalls ("method name=value; ...") on com.garrono.sentinel/android and prints each
// result and event. A call that waits on the user is answered as -Dgrant says (true: allow, false: refuse).
// Not part of the default test run: see README.md.
package com.garrono.sentinel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SentinelExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Any value other than true, in any case, reads as false.
        val grant = System.getProperty("grant", "true").toBoolean()
        // A launcher activity is registered so that calls which look up the app's launcher
        // activity find one.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(activity)
        // The stub messenger delivers calls and events in-process by channel name, with no codec.
        val messenger = BinaryMessenger()
        SentinelPlugin().apply {
            onAttachedToEngine(FlutterPluginBinding(app, messenger))
            onAttachedToActivity(binding)
        }
        // The stub's listen does nothing unless a stream handler is already set, so it runs after
        // the plug-in is attached.
        messenger.listen("com.garrono.sentinel/events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
        })
        // A non-null prepare result makes VpnService.prepare give a consent intent, so
        // startVpnService first opens the consent screen.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService")) // no VPN consent yet
        // lastRequestedPermission keeps returning the same request, so the one already answered is
        // remembered and compared by identity.
        var answered: ShadowActivity.PermissionsRequest? = null

        // -Dcalls="addBlockedDomain domain=ads.example.com; getBlockedNumbers" gives two calls,
        // the first with the map {domain=ads.example.com}.
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(' ').filter { it.isNotEmpty() }
            // A word without = becomes both key and value, and every value stays a string.
            val arguments = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            // A call that waits on the user prints nothing here; its line appears once the answer
            // below reaches the binding.
            messenger.invokeMethod("com.garrono.sentinel/android", words[0], arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$line -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$line -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$line -> not implemented")
            })

            // The user answers the VPN consent screen or a permission request
            shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == SentinelPlugin.VPN_REQUEST_CODE }?.let {
                println("  user ${if (grant) "allows" else "refuses"} the VPN")
                // Clearing the prepare result lets a later startVpnService find consent already
                // given and answer at once.
                if (grant) ShadowVpnService.setPrepareResult(null)
                // A refusal reaches the plug-in as RESULT_CANCELED, which it answers with
                // VPN_DENIED.
                binding.onActivityResult(it.requestCode, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                println("  user ${if (grant) "grants" else "denies"} ${request.requestedPermissions.joinToString()}")
                // The grant is also recorded in the shadow, so later permission checks see it.
                if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
                val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // Every permission in the request gets the same answer.
                binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
            }

            // Android runs the service that the plug-in started
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                val service = Robolectric.buildService(SentinelVpnService::class.java, intent).create().startCommand(0, 1).get()
                // Under Robolectric, START_VPN also ends stopped: establish() gives null there,
                // and the service stops itself.
                println("  ${intent.action}: service ${if (shadowOf(service).isStoppedBySelf) "stopped" else "running"}")
            }
        }
    }
}
