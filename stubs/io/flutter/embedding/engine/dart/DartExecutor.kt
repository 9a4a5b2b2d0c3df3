// Stand-in for Flutter's Android embedding, which no reachable registry serves: it only holds the
// messenger that the Dart side's calls come through.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
