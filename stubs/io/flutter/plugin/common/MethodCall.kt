// Stand-in for Flutter's MethodCall (see BinaryMessenger.kt).
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) lookup.
 */
class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}
