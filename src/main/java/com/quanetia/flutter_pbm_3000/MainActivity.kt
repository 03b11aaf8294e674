/*
 * Hosts the Flutter screen and, when its engine is configured, attaches the Wi-Fi connect and
 * Wi-Fi status plugins so Dart can call them.
 */
package com.quanetia.flutter_pbm_3000

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        WifiConnectPlugin(this).registerWith(flutterEngine)
        WifiStatusPlugin(this).registerWith(flutterEngine)
    }
}
