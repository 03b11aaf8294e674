/*
 * Checks that the wifi_status stream handler registers a network callback on listen, posts each
 * change to Dart as a status map through the main looper, and unregisters the callback on cancel.
 */
package com.quanetia.flutter_pbm_3000

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WifiStatusPluginTest {

    @Test
    fun streamReportsNetworkChangesUntilCancelled() {
        val activity = launchApp()
        val handler = activity.handlerOf("flutter.quanetia/wifi_status") as EventChannel.StreamHandler
        val connectivityManager = shadowOf(activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val events = mutableListOf<Any?>()
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
        })
        val callback = connectivityManager.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(3)

        callback.onAvailable(network)
        callback.onLost(network)
        // Events arrive only after the main looper runs, so nothing is seen until idle(); onLost
        // is reported as onUnavailable.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("status" to "onAvailable"), mapOf("status" to "onUnavailable")), events)

        callback.onAvailable(network)
        // Cancelling before the looper runs drops the posted onAvailable and removes the callback,
        // so the count stays at two.
        handler.onCancel(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)
        assertTrue(connectivityManager.networkCallbacks.isEmpty())
    }
}
