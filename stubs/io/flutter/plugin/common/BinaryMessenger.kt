// Stand-in for Flutter's Android embedding, which no reachable registry serves: it hands a call sent
// on a channel name to the handler set for that name. There is no codec; this is the only way the
// Dart side is played here.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers not implemented, as Flutter does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Delivers to this side's handler; Flutter's send carries encoded bytes to Dart.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
