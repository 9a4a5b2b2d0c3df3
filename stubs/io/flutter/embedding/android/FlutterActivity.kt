// Stand-in for Flutter's Android embedding, which no reachable registry serves: an Activity that
// makes a FlutterEngine when created and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Registers no plugins, unlike Flutter's, which registers the generated ones here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
