/*
 * Lets the printer channel be called from the JVM without Dart: toFlutterValue turns JSON
 * arguments into the nested Maps and Lists a handler receives, and callPrinter delivers the call
 * and waits for its answer, both for this example and for every handler test.
 */
package app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Flutter side: sends the call in the JSON file that -Dcall names on "app/printer" and
 * prints the reply. Run with `mvn -B -q test -Dtest=PrinterExample -Dcall=examples/status.json`.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterExample {

    @Test
    fun run() {
        val call = JSONObject(File(System.getProperty("call")).readText())
        println(callPrinter(call.getString("method"), toFlutterValue(call.opt("arguments"))))
    }
}

/** JSON objects and arrays as the Map and List values that Flutter's codec hands over. */
fun toFlutterValue(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { toFlutterValue(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { toFlutterValue(json.get(it)) }
    // JSON null becomes Kotlin null, so handlers never see the JSONObject.NULL marker; numbers and
    // strings pass through as org.json parsed them.
    JSONObject.NULL -> null
    else -> json
}

/**
 * Starts MainActivity, sends one call on its channel and runs the main looper until the reply
 * comes: the success value, "CODE: message" for an error, or "not implemented".
 */
fun callPrinter(method: String, arguments: Any?): Any? {
    // setup() runs onCreate, so configureFlutterEngine registers a new handler on a new engine
    // before the send.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var reply: Any? = null
    // A separate flag is needed because a successful reply may itself be null.
    var replied = false
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
        MainActivity.CHANNEL,
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; replied = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "$errorCode: $errorMessage"; replied = true
            }
            override fun notImplemented() { reply = "not implemented"; replied = true }
        }
    )
    val deadline = System.currentTimeMillis() + 15_000
    while (!replied) {
        check(System.currentTimeMillis() < deadline) { "no reply to $method" }
        // Runs the tasks posted to the main looper, so a reply posted there from another thread
        // gets delivered.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return reply
}
