// Stand-in for Flutter's Android embedding, which no reachable registry serves: a call from the Dart
// side, its method name and its arguments as Flutter's codec hands them over.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
