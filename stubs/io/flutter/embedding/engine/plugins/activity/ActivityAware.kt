// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding: the host activity's
// results go to the listeners that the plug-in added, until one of them takes it.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    /**
     * Stops at the first listener that returns true, while the Flutter embedding's registry calls
     * every listener and returns whether any took the result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.any { it.onActivityResult(requestCode, resultCode, data) }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
