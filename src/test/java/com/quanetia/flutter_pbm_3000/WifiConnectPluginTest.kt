/*
 * Drives the wifi_connect handler directly and checks what it leaves in Robolectric's shadow
 * connectivity and Wi-Fi services. call() sends one method call and reports how the handler
 * answered, and requests() reads the shadow's registered network callbacks. Each test gets a fresh
 * activity. One test forces the SDK level down to Android 9 to reach the saved-network path, then
 * restores it.
 */
package com.quanetia.flutter_pbm_3000

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WifiConnectPluginTest {
    private val activity = launchApp()
    private val handler = activity.handlerOf("flutter.quanetia/wifi_connect") as MethodChannel.MethodCallHandler
    private val connectivityManager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Calls [method] as Dart would and returns how the handler answered. */
    private fun call(method: String, arguments: Any? = null): String? {
        var answer: String? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Stays null if the handler answers only later, since only a synchronous reply is caught
        // here.
        return answer
    }

    /**
     * Reads by reflection the shadow's static field that maps each registered callback to its
     * request record.
     */
    private fun requests(): Map<NetworkCallback, Any> =
        ReflectionHelpers.getStaticField(ShadowConnectivityManager::class.java, "networkCallbacks")

    @Test
    fun connectRequestsTheWifiNetworkAndBindsToIt() {
        assertEquals("success", call("connectWifi", arrayListOf("lab", "secret123")))
        // single() fails unless exactly one callback is registered; info is the shadow's record
        // that holds the request.
        val (callback, info) = requests().entries.single()
        val request = ReflectionHelpers.getField<NetworkRequest>(info, "request")
        val config = (request.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration
        // Both values read back wrapped in double quotes.
        assertEquals("\"lab\"" to "\"secret123\"", config.SSID to config.preSharedKey)
        assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        // Wi-Fi transport is required, but internet capability must not be.
        assertFalse(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))

        val network = ShadowNetwork.newInstance(7)
        // Granting the network should bind the whole process to it, and losing it should clear the
        // binding.
        callback.onAvailable(network)
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        callback.onUnavailable()
        assertNull(connectivityManager.boundNetworkForProcess)

        // A second connect must replace the earlier request, not add to it.
        call("connectWifi", arrayListOf("other", "secret456"))
        assertFalse(requests().containsKey(callback))
        assertEquals(1, requests().size)
        // With no arguments the handler throws NullPointerException rather than answering.
        assertThrows(NullPointerException::class.java) { call("connectWifi") }
    }

    @Test
    fun disconnectUnbindsAndReleasesTheRequest() {
        call("connectWifi", arrayListOf("lab", "secret123"))
        // Binding first lets the test see disconnect undo both the binding and the request.
        requests().keys.single().onAvailable(ShadowNetwork.newInstance(7))
        assertEquals("success", call("disconnectWifi"))
        assertNull(connectivityManager.boundNetworkForProcess)
        assertTrue(requests().isEmpty())
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts, because the Android 9 path finishes after
     * call() returns.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Suppress("DEPRECATION")
    @Test
    fun connectOnAndroid9EnablesSavedNetworkOrAddsOne() {
        // Overwriting SDK_INT sends the plugin down its Android 9 path; finally sets it back to
        // 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // A saved lab network should be enabled, not duplicated.
            val saved = wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"lab\"" })
            assertEquals("success", call("connectWifi", arrayListOf("lab", "secret123")))
            waitFor { shadowOf(wifiManager).isNetworkEnabled(saved) }
            assertEquals(1, wifiManager.configuredNetworks.size)

            // An unsaved network is added with its passphrase, then enabled.
            call("connectWifi", arrayListOf("guest", "secret456"))
            waitFor { wifiManager.configuredNetworks.size == 2 }
            val added = wifiManager.configuredNetworks.single { it.networkId != saved }
            assertEquals("\"guest\"" to "\"secret456\"", added.SSID to added.preSharedKey)
            waitFor { shadowOf(wifiManager).isNetworkEnabled(added.networkId) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun startSettingOpensWifiSettings() {
        assertEquals("success", call("start_setting"))
        // Read back from the shadow's record of started activities.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any unknown method name answers notImplemented.
        assertEquals("notImplemented", call("scan"))
    }
}
