// Stand-in for Flutter's engine, a host program not available here: it only holds the DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's engine, needs no Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
