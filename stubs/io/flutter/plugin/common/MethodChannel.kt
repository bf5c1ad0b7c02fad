// Stand-in for Flutter's method channels, without an engine or a codec: values pass as they are. The
// messenger is where the Dart side's calls come in (send) and where invokeMethod's calls go out (dartSide).
package io.flutter.plugin.common

class BinaryMessenger {
  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

  // As the engine does: no handler answers notImplemented, and a handler that throws, an error.
  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    val handler = handlers[channel] ?: return result.notImplemented()
    try {
      handler.onMethodCall(call, result)
    } catch (e: RuntimeException) {
      // Details are null here; Flutter's channel also sends the stack trace.
      result.error("error", e.message, null)
    }
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Non-map arguments give null here; Flutter's MethodCall throws ClassCastException for them.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.dartSide?.invoke(name, MethodCall(method, arguments))
  }
}
