/*
 * Checks under Robolectric that starting the activity leaves a handler on each plugin channel.
 * launchApp runs the activity from create through resume, which builds the engine and calls
 * configureFlutterEngine. handlerOf then reads back, by channel name, whatever each plugin
 * registered on the engine's messenger.
 */
package com.quanetia.flutter_pbm_3000

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Launches the app as Android would. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The handler that a channel set on the app's engine: what Flutter's engine calls for Dart. */
fun MainActivity.handlerOf(channel: String): Any? =
    flutterEngine!!.dartExecutor.binaryMessenger.getMessageHandler(channel)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersBothChannels() {
        val activity = launchApp()
        assertTrue(activity.handlerOf("flutter.quanetia/wifi_connect") is MethodChannel.MethodCallHandler)
        assertTrue(activity.handlerOf("flutter.quanetia/wifi_status") is EventChannel.StreamHandler)
    }
}
