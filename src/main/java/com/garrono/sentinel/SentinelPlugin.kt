/*
 * Bridges a Flutter app to Android features over one method channel and one event channel.
 * onMethodCall routes each call by name to helpers that start or stop SentinelVpnService, keep
 * blocked domains and numbers in SharedPreferences, watch or read the clipboard, show a protection
 * notification, and check or request runtime permissions. Steps that need the user go through the
 * attached Activity, so the Result is parked in pendingResult and answered later in
 * onActivityResult or onRequestPermissionsResult. Clipboard changes go to Dart through the shared
 * eventSink, which is set only while Dart listens. The engine must attach before any call arrives,
 * because context and both channels are lateinit.
 */
package com.garrono.sentinel

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * Registers itself for both activity results and permission results so it can finish the calls it
 * parked in pendingResult.
 */
class SentinelPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Null between a detach and the next attach; helpers that need UI answer NO_ACTIVITY while it
     * is null.
     */
    private var activity: Activity? = null
    /**
     * The application context, assigned in onAttachedToEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * One slot for the call that waits on a system dialog. Starting another waiting request
     * replaces the stored Result. Each completion path sets it back to null after replying.
     */
    private var pendingResult: Result? = null
    /**
     * Holds "sms", "phone" or the name given to requestPermission. The result callbacks clear it
     * but choose their branch by request code, not by this value.
     */
    private var pendingPermission: String? = null
    /**
     * Kept so the same listener instance can be passed to removePrimaryClipChangedListener later.
     */
    private var clipboardListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    
    companion object {
        private const val CHANNEL = "com.garrono.sentinel/android"
        private const val EVENT_CHANNEL = "com.garrono.sentinel/events"
        /**
         * Request codes tell the two result callbacks which request a reply belongs to; each must
         * stay distinct.
         */
        const val VPN_REQUEST_CODE = 100
        const val SMS_PERMISSION_CODE = 101
        const val CALL_PERMISSION_CODE = 102
        const val STORAGE_PERMISSION_CODE = 103
        const val NOTIFICATION_PERMISSION_CODE = 104
        /**
         * show and hide both use this id, so showing twice replaces the notification instead of
         * stacking a second one, and hiding cancels it.
         */
        private const val PROTECTION_NOTIFICATION_ID = 2
        private const val PROTECTION_CHANNEL_ID = "sentinel_protection_channel"
        
        /**
         * Static, so sendEvent works without a plugin instance; it holds the sink from the most
         * recent onListen.
         */
        @JvmField
        var eventSink: EventChannel.EventSink? = null
        
        /**
         * Does nothing when nobody is listening, so events sent then are dropped, not queued.
         */
        fun sendEvent(event: Map<String, Any>) {
            eventSink?.success(event)
        }
    }
    
    /**
     * Sets context before the handler is registered, because every helper reads it.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Dart starting to listen hands over the sink; events can flow only from this
                // point on.
                Companion.eventSink = events
            }
            
            override fun onCancel(arguments: Any?) {
                Companion.eventSink = null
            }
        })
    }
    
    /**
     * Removes the clipboard listener so it does not stay registered with the system
     * ClipboardManager after the engine is gone.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        stopClipboardMonitor()
        Companion.eventSink = null
    }
    
    /**
     * Without these registrations, consent and permission replies would never reach this plugin,
     * and parked calls would stay unanswered.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }
    
    /**
     * A call still parked in pendingResult keeps waiting; a new request that needs an activity
     * gets NO_ACTIVITY instead.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }
    
    /**
     * Registers again with the new binding after a configuration change, such as a rotation.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }
    
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
    
    /**
     * Most branches reply at once. startVpnService, enableSmsFilter, enableCallScreening and
     * requestPermission may instead park the Result until a system dialog returns. A missing
     * required argument gives INVALID_ARG, and an unknown method gives notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startVpnService" -> startVpnService(result)
            "stopVpnService" -> stopVpnService(result)
            "addBlockedDomain" -> {
                val domain = call.argument<String>("domain")
                if (domain != null) {
                    addBlockedDomain(domain)
                    result.success(true)
                } else {
                    result.error("INVALID_ARG", "Domain is required", null)
                }
            }
            "removeBlockedDomain" -> {
                val domain = call.argument<String>("domain")
                if (domain != null) {
                    removeBlockedDomain(domain)
                    result.success(true)
                } else {
                    result.error("INVALID_ARG", "Domain is required", null)
                }
            }
            "enableSmsFilter" -> enableSmsFilter(result)
            "disableSmsFilter" -> disableSmsFilter(result)
            "markSmsAsSpam" -> {
                val sender = call.argument<String>("sender")
                result.success(true)
            }
            "enableCallScreening" -> enableCallScreening(result)
            "disableCallScreening" -> disableCallScreening(result)
            "addBlockedNumber" -> {
                val number = call.argument<String>("number")
                if (number != null) {
                    addBlockedNumber(number)
                    result.success(true)
                } else {
                    result.error("INVALID_ARG", "Number is required", null)
                }
            }
            "removeBlockedNumber" -> {
                val number = call.argument<String>("number")
                if (number != null) {
                    removeBlockedNumber(number)
                    result.success(true)
                } else {
                    result.error("INVALID_ARG", "Number is required", null)
                }
            }
            "getBlockedNumbers" -> result.success(getBlockedNumbers())
            "startClipboardMonitor" -> {
                startClipboardMonitor()
                result.success(true)
            }
            "stopClipboardMonitor" -> {
                stopClipboardMonitor()
                result.success(true)
            }
            "getClipboard" -> result.success(getClipboardContent())
            "checkPermissions" -> result.success(checkAllPermissions())
            "requestPermission" -> {
                val permission = call.argument<String>("permission")
                if (permission != null) {
                    requestPermission(permission, result)
                } else {
                    result.error("INVALID_ARG", "Permission is required", null)
                }
            }
            "showProtectionNotification" -> showProtectionNotification(result)
            "hideProtectionNotification" -> hideProtectionNotification(result)
            else -> result.notImplemented()
        }
    }
    
    /**
     * VpnService.prepare returns a consent Intent when the user has not yet approved this app as a
     * VPN, and null when approval already exists. With an Intent, the Result is parked and
     * onActivityResult finishes it. With null, the service starts and the call succeeds at once.
     * With no activity the call fails with NO_ACTIVITY, even when no consent would be needed.
     */
    private fun startVpnService(result: Result) {
        activity?.let { act ->
            VpnService.prepare(context)?.also {
                pendingResult = result
                act.startActivityForResult(it, VPN_REQUEST_CODE)
            } ?: run {
                startVpnServiceInternal()
                result.success(true)
            }
        } ?: run {
            result.error("NO_ACTIVITY", "Activity not available", null)
        }
    }
    
    /**
     * On API 26 and later, a service started this way must call startForeground soon after it
     * starts; SentinelVpnService is expected to do so.
     */
    private fun startVpnServiceInternal() {
        val intent = Intent(context, SentinelVpnService::class.java).apply {
            action = "com.garrono.sentinel.START_VPN"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
    
    /**
     * Stopping is requested by sending the STOP_VPN action to the service, so the service handles
     * its own teardown. The reply is true as soon as the intent is sent, not when the service has
     * stopped.
     */
    private fun stopVpnService(result: Result) {
        val intent = Intent(context, SentinelVpnService::class.java).apply {
            action = "com.garrono.sentinel.STOP_VPN"
        }
        context.startService(intent)
        result.success(true)
    }
    
    /**
     * The domain is lowercased for both the in-memory map and the stored set, so "Example.COM" and
     * "example.com" are one entry. The set from getStringSet is copied before it is changed,
     * because SharedPreferences does not allow callers to modify the instance it returns. apply
     * writes the file asynchronously.
     */
    private fun addBlockedDomain(domain: String) {
        SentinelVpnService.blockedDomains[domain.lowercase()] = true
        val prefs = context.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE)
        val domains = prefs.getStringSet("domains", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        domains.add(domain.lowercase())
        prefs.edit().putStringSet("domains", domains).apply()
    }
    
    /**
     * Lowercases the domain the same way as addBlockedDomain, so removal matches however the name
     * was typed. Removing an absent domain rewrites an unchanged set.
     */
    private fun removeBlockedDomain(domain: String) {
        SentinelVpnService.blockedDomains.remove(domain.lowercase())
        val prefs = context.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE)
        val domains = prefs.getStringSet("domains", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        domains.remove(domain.lowercase())
        prefs.edit().putStringSet("domains", domains).apply()
    }
    
    /**
     * The channel is created first, because on API 26 and later a notification posted to a channel
     * that does not exist is not shown. Tapping the notification opens the app's launch intent.
     * FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. Any exception, including
     * a failed system-service cast, is returned as NOTIFICATION_ERROR.
     */
    private fun showProtectionNotification(result: Result) {
        try {
            createProtectionNotificationChannel()
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // Create notification
            val notification = NotificationCompat.Builder(context, PROTECTION_CHANNEL_ID)
                .setContentTitle("Sentinel Shield Active")
                .setContentText("Your device is being protected from threats")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(
                    context, 0,
                    context.packageManager.getLaunchIntentForPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ))
                .build()
            
            // The protection_active flag is written only after notify returns without throwing.
            notificationManager.notify(PROTECTION_NOTIFICATION_ID, notification)
            
            // Mark protection as active in SharedPreferences
            context.getSharedPreferences("sentinel_protection", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("protection_active", true)
                .apply()
            
            result.success(true)
        } catch (e: Exception) {
            result.error("NOTIFICATION_ERROR", e.message, null)
        }
    }
    
    /**
     * Cancels the notification and then clears protection_active. Calling this when nothing is
     * shown still succeeds.
     */
    private fun hideProtectionNotification(result: Result) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(PROTECTION_NOTIFICATION_ID)
            
            context.getSharedPreferences("sentinel_protection", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("protection_active", false)
                .apply()
            
            result.success(true)
        } catch (e: Exception) {
            result.error("NOTIFICATION_ERROR", e.message, null)
        }
    }
    
    /**
     * Safe to repeat: creating a channel with an existing id leaves that channel as it is. Below
     * API 26 channels do not exist, so nothing is done.
     */
    private fun createProtectionNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(PROTECTION_CHANNEL_ID, "Protection Status", importance).apply {
                description = "Shows when Sentinel Shield protection is active"
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }
    
    /**
     * When permissions are missing, the Result is parked and the SMS dialog is requested;
     * onRequestPermissionsResult answers under SMS_PERMISSION_CODE. When both are already held, it
     * succeeds at once.
     */
    private fun enableSmsFilter(result: Result) {
        if (!hasSmsPermission()) {
            pendingResult = result
            pendingPermission = "sms"
            requestSmsPermission()
        } else {
            result.success(true)
        }
    }
    
    private fun disableSmsFilter(result: Result) {
        result.success(true)
    }
    
    /**
     * True only when both RECEIVE_SMS and READ_SMS are granted; one alone gives false.
     */
    private fun hasSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Depends on pendingResult already being set by the caller; with no activity it fails that
     * parked call and frees the slot.
     */
    private fun requestSmsPermission() {
        val act = activity
        if (act != null) {
            ActivityCompat.requestPermissions(
                act,
                arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
                SMS_PERMISSION_CODE
            )
        } else {
            pendingResult?.error("NO_ACTIVITY", "Activity not available", null)
            pendingResult = null
        }
    }
    
    /**
     * Works like enableSmsFilter, but answered under CALL_PERMISSION_CODE.
     */
    private fun enableCallScreening(result: Result) {
        if (!hasCallPermission()) {
            pendingResult = result
            pendingPermission = "phone"
            requestCallPermission()
        } else {
            result.success(true)
        }
    }
    
    private fun disableCallScreening(result: Result) {
        result.success(true)
    }
    
    /**
     * Checks two permissions. requestCallPermission also asks for ANSWER_PHONE_CALLS, which this
     * check does not include.
     */
    private fun hasCallPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Same contract as requestSmsPermission: the caller must park the Result first.
     */
    private fun requestCallPermission() {
        val act = activity
        if (act != null) {
            ActivityCompat.requestPermissions(
                act,
                arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS
                ),
                CALL_PERMISSION_CODE
            )
        } else {
            pendingResult?.error("NO_ACTIVITY", "Activity not available", null)
            pendingResult = null
        }
    }
    
    /**
     * Numbers are stored exactly as given, so "+1 555" and "1555" are separate entries. The set is
     * copied before it is changed, as with domains.
     */
    private fun addBlockedNumber(number: String) {
        val prefs = context.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE)
        val numbers = prefs.getStringSet("numbers", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        numbers.add(number)
        prefs.edit().putStringSet("numbers", numbers).apply()
    }
    
    private fun removeBlockedNumber(number: String) {
        val prefs = context.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE)
        val numbers = prefs.getStringSet("numbers", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        numbers.remove(number)
        prefs.edit().putStringSet("numbers", numbers).apply()
    }
    
    /**
     * The list follows the stored set's iteration order, not the order numbers were added; it is
     * empty when nothing is stored.
     */
    private fun getBlockedNumbers(): List<String> {
        val prefs = context.getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE)
        return prefs.getStringSet("numbers", emptySet())?.toList() ?: emptyList()
    }
    
    /**
     * Calls stopClipboardMonitor first, so repeated starts leave exactly one listener registered.
     * Only the first clip item's text is sent; a clip with no text yields no event.
     */
    private fun startClipboardMonitor() {
        stopClipboardMonitor()
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        
        clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
            val clipData = clipboardManager.primaryClip
            if (clipData != null && clipData.itemCount > 0) {
                val text = clipData.getItemAt(0).text?.toString()
                if (text != null) {
                    Companion.sendEvent(mapOf("type" to "clipboard_changed", "content" to text))
                }
            }
        }
        
        // The non-null assertion holds because the field was assigned just above.
        clipboardManager.addPrimaryClipChangedListener(clipboardListener!!)
    }
    
    /**
     * Safe to call when no monitor is running; the field ends up null either way.
     */
    private fun stopClipboardMonitor() {
        if (clipboardListener != null) {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.removePrimaryClipChangedListener(clipboardListener!!)
        }
        clipboardListener = null
    }
    
    /**
     * Returns the first item's text, or null for an empty clip or a clip with no text. On Android
     * 10 and later the system gives clipboard data only to the focused app or the default
     * keyboard, so this can be null while the app is in the background.
     */
    private fun getClipboardContent(): String? {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboardManager.primaryClip
        if (clipData != null && clipData.itemCount > 0) {
            return clipData.getItemAt(0).text?.toString()
        }
        return null
    }
    
    /**
     * The keys match the names that requestPermission accepts, so Dart can request exactly the
     * entries that come back false.
     */
    private fun checkAllPermissions(): Map<String, Boolean> {
        return mapOf(
            "sms" to hasSmsPermission(),
            "phone" to hasCallPermission(),
            "storage" to hasStoragePermission(),
            "notification" to hasNotificationPermission()
        )
    }
    
    /**
     * Reports true on API 30 and later without asking the system.
     */
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true // No runtime check on Android 11+
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Before API 33 there is no runtime notification permission, so this reports true.
     */
    private fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
    
    /**
     * The activity is checked before the Result is parked, so a missing activity never takes the
     * slot. Branches that are already satisfied reply and clear the slot at once; only a branch
     * that opens a system dialog leaves it waiting. For example, "sms" with both permissions
     * granted replies true at once.
     */
    private fun requestPermission(permission: String, result: Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        
        pendingResult = result
        pendingPermission = permission
        
        // The names handled here are the same keys that checkAllPermissions returns.
        when (permission) {
            "sms" -> {
                if (hasSmsPermission()) {
                    result.success(true)
                    pendingResult = null
                } else {
                    requestSmsPermission()
                }
            }
            "phone" -> {
                if (hasCallPermission()) {
                    result.success(true)
                    pendingResult = null
                } else {
                    requestCallPermission()
                }
            }
            "storage" -> {
                // On API 30 and later, storage is reported as granted without a dialog, matching
                // hasStoragePermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result.success(true)
                    pendingResult = null
                } else if (hasStoragePermission()) {
                    result.success(true)
                    pendingResult = null
                } else {
                    ActivityCompat.requestPermissions(
                        act,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        STORAGE_PERMISSION_CODE
                    )
                }
            }
            "notification" -> {
                // Only API 33 and later can show a notification permission dialog; older versions
                // reply true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (hasNotificationPermission()) {
                        result.success(true)
                        pendingResult = null
                    } else {
                        ActivityCompat.requestPermissions(
                            act,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_CODE
                        )
                    }
                } else {
                    result.success(true)
                    pendingResult = null
                }
            }
            else -> {
                result.error("UNKNOWN_PERMISSION", "Unknown permission: $permission", null)
                pendingResult = null
            }
        }
    }
    
    /**
     * Handles only the VPN consent request. For any other code it returns false, so other
     * listeners on the activity can handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startVpnServiceInternal()
                pendingResult?.success(true)
            } else {
                pendingResult?.error("VPN_DENIED", "VPN permission denied", null)
            }
            // Cleared whether consent was given or refused, so a later call cannot receive this
            // reply.
            pendingResult = null
            return true
        }
        return false
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Android can deliver an empty array when the request is interrupted, so "empty" counts as
        // not granted. Example: [GRANTED, DENIED] gives false, and [] gives false.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        
        when (requestCode) {
            // A denial is split into two cases. If the rationale check is false for every
            // permission, which happens after "don't ask again" and also when no activity is
            // attached, the call fails with PERMISSION_PERMANENTLY_DENIED. Otherwise it replies
            // false, and asking again is still possible.
            SMS_PERMISSION_CODE -> {
                if (granted) {
                    pendingResult?.success(true)
                } else {
                    // Check if permanently denied
                    val shouldShowRationale = activity?.let { act ->
                        permissions.any { perm ->
                            ActivityCompat.shouldShowRequestPermissionRationale(act, perm)
                        }
                    } ?: false
                    if (!shouldShowRationale) {
                        pendingResult?.error("PERMISSION_PERMANENTLY_DENIED", "SMS permission permanently denied. Please enable in Settings.", null)
                        pendingResult = null
                        pendingPermission = null
                        // Returns early, after clearing both fields here, because the error reply
                        // has already been sent.
                        return true
                    }
                    pendingResult?.success(false)
                }
                pendingResult = null
                pendingPermission = null
                return true
            }
            CALL_PERMISSION_CODE -> {
                // Decides by re-checking hasCallPermission, not by granted. For example,
                // READ_PHONE_STATE and READ_CALL_LOG granted with ANSWER_PHONE_CALLS denied still
                // replies true.
                if (hasCallPermission()) {
                    pendingResult?.success(true)
                } else {
                    val shouldShowRationale = activity?.let { act ->
                        permissions.any { perm ->
                            ActivityCompat.shouldShowRequestPermissionRationale(act, perm)
                        }
                    } ?: false
                    if (!shouldShowRationale) {
                        pendingResult?.error("PERMISSION_PERMANENTLY_DENIED", "Phone permission permanently denied. Please enable in Settings.", null)
                        pendingResult = null
                        pendingPermission = null
                        return true
                    }
                    pendingResult?.success(false)
                }
                pendingResult = null
                pendingPermission = null
                return true
            }
            // Storage and notification results report only the granted flag; they do not separate
            // a permanent denial from other denials.
            STORAGE_PERMISSION_CODE -> {
                pendingResult?.success(granted)
                pendingResult = null
                pendingPermission = null
                return true
            }
            NOTIFICATION_PERMISSION_CODE -> {
                pendingResult?.success(granted)
                pendingResult = null
                pendingPermission = null
                return true
            }
        }
        // Unknown request codes return false, so other plugins registered on the same activity get
        // their own results.
        return false
    }
}
