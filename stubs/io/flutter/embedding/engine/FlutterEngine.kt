// Stand-in for Flutter's Android embedding, which no reachable registry serves: an engine that runs
// no Dart and only holds its executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
