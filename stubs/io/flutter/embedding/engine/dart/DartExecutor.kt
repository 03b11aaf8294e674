// Stand-in for Flutter's DartExecutor (see BinaryMessenger.kt): the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Flutter's BinaryMessenger offers no way to read a channel's handler back.
     */
    override fun getMessageHandler(channel: String): Any? = handlers[channel]
}
