/*
 * Connects the device to a WPA Wi-Fi network given by SSID and password, or drops that connection,
 * when Dart code calls the method channel. handleMethodCall dispatches by method name. Above API
 * level P it builds a NetworkRequest with a WifiNetworkSpecifier and binds the whole process to
 * the network once it is available. At P and below it updates or adds a saved WifiConfiguration
 * through WifiManager on an IO coroutine. The networkCallback field is the only shared state, so
 * each connect or disconnect first releases the earlier request, and registerWith must run before
 * any call can arrive.
 */
package com.quanetia.flutter_pbm_3000

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiConnectPlugin(private val context: Context) {

    private val channelName = "flutter.quanetia/wifi_connect"
    private val connectMethodName = "connectWifi"
    private val disconnectMethodName = "disconnectWifi"
    private val settingsMethodName = "start_setting"
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Holds the request from the last connect above P. It is null before any connect and after a
     * disconnect, and it stays null at P and below because only the newer branch sets it.
     */
    private var networkCallback: NetworkCallback? = null

    @SuppressLint("MissingPermission")
    private suspend fun connectWifiBeforeQ(ssid: String, pw: String) {
        // Runs on the IO dispatcher, so the caller's coroutine suspends instead of blocking while
        // WifiManager reads and writes saved networks.
        return withContext(Dispatchers.IO) {
            val existingConfigs = wifiManager.configuredNetworks
            for (existingConfig in existingConfigs) {
                // Saved SSIDs are normally quoted, so for ssid Lab both a "Lab" entry and a bare
                // Lab entry match. The first match that enables successfully returns early,
                // skipping the add below.
                if ("\"" + ssid + "\"" == existingConfig.SSID || ssid == existingConfig.SSID) {
                    // The given password replaces the saved one.
                    existingConfig.preSharedKey = "\"$pw\""
                    wifiManager.updateNetwork(existingConfig)
                    if (wifiManager.enableNetwork(existingConfig.networkId, true)) {
                        return@withContext
                    }
                }
            }
            // No saved entry for the SSID could be enabled, so one is added with the password.
            val config = createWifiConfiguration(ssid, pw)
            // The new id is logged and then enabled with true, which asks the system to disable
            // the other networks while it connects.
            val netId = wifiManager.addNetwork(config)
            Log.e("flutter ----> netId", "netid $netId")
            wifiManager.enableNetwork(netId, true)
        }
    }

    @SuppressLint("MissingPermission")
    private fun createWifiConfiguration(ssid: String, pw: String): WifiConfiguration {
        val config = WifiConfiguration().apply {
            allowedAuthAlgorithms.clear()
            allowedGroupCiphers.clear()
            allowedKeyManagement.clear()
            allowedPairwiseCiphers.clear()
            allowedProtocols.clear()
            this.SSID = "\"$ssid\""
        }

        // An existing entry is removed only when exactly one saved network has the quoted SSID.
        // With no match, or with two entries both named "Lab", nothing is removed.
        val savedConfig = wifiManager.configuredNetworks.filter { it.SSID == "\"$ssid\"" }.let {
            if (it.size == 1) it[0] else null
        }
        if (savedConfig != null) {
            wifiManager.removeNetwork(savedConfig.networkId)
            wifiManager.saveConfiguration()
        }

        config.preSharedKey = "\"$pw\""
        // Marked hidden so the network is probed even when it does not broadcast its SSID. The
        // settings below allow WPA-PSK with TKIP or CCMP, over WPA or RSN.
        config.hiddenSSID = true
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        config.status = WifiConfiguration.Status.ENABLED

        return config
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            settingsMethodName -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                getContext().startActivity(intent)
                result.success(null)
            }

            connectMethodName -> {
                // Releases any earlier request first, so only one connect request is live at a
                // time.
                networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }

                // Arguments must be a list with the SSID at index 0 and the password at index 1. A
                // missing or null entry throws here.
                val wifiSsid = call.arguments<ArrayList<String?>>()!![0]!!
                val password = call.arguments<ArrayList<String?>>()!![1]!!

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    networkCallback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            // Binding routes all of this process's sockets over the requested
                            // Wi-Fi network instead of the system default.
                            connectivityManager.bindProcessToNetwork(network)
                        }

                        override fun onUnavailable() {
                            super.onUnavailable()
                            // Clears the binding so traffic falls back to the default network.
                            connectivityManager.bindProcessToNetwork(null)
                        }
                    }

                    requestWifiNetwork(wifiSsid, password, networkCallback!!)
                } else {
                    // The call is launched and not awaited, so the reply below goes out before the
                    // configuration work finishes.
                    GlobalScope.launch {
                        connectWifiBeforeQ(wifiSsid, password)
                    }
                }
                // Replies at once, so success only means the request was started, not that the
                // device is connected.
                result.success(null)
            }

            disconnectMethodName -> {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // The process is unbound first, and the callback is then unregistered, which
                    // releases the network request.
                    connectivityManager.bindProcessToNetwork(null)
                    networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
                    networkCallback = null
                } else {
                    // At P and below the WifiManager disconnect is used, because no callback was
                    // registered.
                    wifiManager.disconnect()
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun requestWifiNetwork(ssid: String, pw: String, networkCallback: NetworkCallback) {
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(pw)
            .build()

        // The requirement for internet capability is removed, so a Wi-Fi network without internet
        // access still matches the specifier.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build()

        connectivityManager.requestNetwork(request, networkCallback)
    }

    fun registerWith(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // The handler is a bound reference, so every call reaches this instance and its
        // networkCallback state.
        channel.setMethodCallHandler(::handleMethodCall)
    }

    fun getContext() : Context {
        return context
    }
}
