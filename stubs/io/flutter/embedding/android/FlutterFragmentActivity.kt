// Stand-in for the Flutter embedding's FlutterFragmentActivity (no registry here serves Flutter): onCreate
// hands configureFlutterEngine an engine, as the embedding does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
  // Public, so that the host reaches the Dart side's end of the channels.
  val flutterEngine = FlutterEngine()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureFlutterEngine(flutterEngine)
  }

  /**
   * Empty here, so no plugins are registered, unlike the embedding's, which registers generated
   * plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
