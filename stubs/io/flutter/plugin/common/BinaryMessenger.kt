// Stand-in for Flutter's BinaryMessenger (Flutter is not available here): no Dart runs, so it keeps
// each channel's handler by name for the Dart side (a test) to look up and call, as the engine would.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's version takes a BinaryMessageHandler, not Any.
     */
    fun setMessageHandler(channel: String, handler: Any?)

    fun getMessageHandler(channel: String): Any?
}
