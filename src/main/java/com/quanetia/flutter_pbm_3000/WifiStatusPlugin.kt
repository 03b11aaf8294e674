/*
 * Streams network availability changes to Dart over an event channel. While a listener is
 * attached, one network callback is registered with ConnectivityManager. Each onAvailable or
 * onLost becomes a map with a status key, sent through the stored sink. Cancelling clears the sink
 * and unregisters the callback.
 */
package com.quanetia.flutter_pbm_3000

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WifiStatusPlugin(context: Context) {

    private val channelName = "flutter.quanetia/wifi_status"
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Set by onListen and cleared by onCancel. Events that arrive while it is null are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    // 设定一个回调, 用于检测当前wifi状态
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Posted to the main thread because the sink must be used on the platform thread, not
            // on the thread where ConnectivityManager delivers callbacks.
            GlobalScope.launch(Dispatchers.Main) {
                eventSink?.success(mapOf("status" to "onAvailable"))
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            GlobalScope.launch(Dispatchers.Main) {
                // Loss of a network is reported to Dart with the status string onUnavailable.
                eventSink?.success(mapOf("status" to "onUnavailable"))
            }
        }
    }

    fun registerWith(flutterEngine: FlutterEngine) {
        val channel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                eventSink = null
                stopListening()
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The sink is stored before the callback is registered, so events fired right
                // after registration can be delivered.
                eventSink = events
                startListening()
            }
        })
    }

    fun startListening() {
        val builder = NetworkRequest.Builder()
        // No transport type is added to the builder, so the callback is not limited to Wi-Fi
        // networks.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
    }

    fun stopListening() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
