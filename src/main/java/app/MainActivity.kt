/*
 * Each engine configuration creates a PrinterChannelHandler bound to this activity and routes
 * every call on the app/printer channel to its handleMethodCall.
 */
package app

import app.printer.PrinterChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val printer = PrinterChannelHandler(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler(printer::handleMethodCall)
    }

    companion object {
        const val CHANNEL = "app/printer"
    }
}
