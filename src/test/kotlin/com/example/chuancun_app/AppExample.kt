/*
 * Runs the app under Robolectric from a script and hosts the tests: step parses each line and
 * routes it to call (a Dart-side method call), pref (a stored preference) or open (a notification
 * tap broadcast). Every input, reply and message the app sends to Dart is appended to printed and
 * echoed to stdout, and the tests assert on that text. After each call, startServices plays the OS
 * for any services the call started, so their foreground notifications are printed too. The
 * activity is built first, then dartSide is hooked onto the same messenger its channels use.
 */
package com.example.chuancun_app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.File
import javax.imageio.ImageIO

/** The start (`-Dcalls=FILE`) and the tests' host: Android's part, and the Dart side's over the channels. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  /**
   * setup() runs onCreate, and with it configureFlutterEngine, before any call is sent.
   */
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Keyed by service class name; a controller lives as long as this host, so repeat starts reach
   * the same instance.
   */
  val services = HashMap<String, ServiceController<out Service>>()
  val printed = mutableListOf<String>()
  private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger.apply {
    dartSide = { channel, call -> say("dart <- $channel ${call.method} ${call.arguments}") }
  }

  private fun say(line: String) {
    printed += line
    println(line)
  }

  @Test
  fun run() {
    ShadowLog.stream = System.out
    // The calls property must name a readable file; without it getProperty gives null and File
    // throws.
    File(System.getProperty("calls")).forEachLine(action = ::step)
  }

  /** One line of FILE: `CHANNEL METHOD [JSON]`, `pref KEY JSON` or `open JSON`. */
  fun step(line: String) {
    // A blank or whitespace-only line splits to an empty word and is skipped unprinted.
    val (word, rest) = split(line)
    if (word.isEmpty()) return
    say("> ${line.trim()}")
    // For "pref privacy_agreed true": word "pref", name "privacy_agreed", json "true".
    val (name, json) = split(rest)
    // open takes the whole rest, as its JSON may hold spaces; for a channel line, no JSON means
    // null arguments.
    when (word) {
      "pref" -> pref(name, value(json))
      "open" -> open(rest)
      else -> call(word, name, json.ifEmpty { null }?.let(::value))
    }
  }

  /** A call from the Dart side; returns the reply as printed, once it has come. */
  fun call(channel: String, method: String, arguments: Any?): String {
    // Set by whichever Result callback fires; null while the reply is pending.
    var reply: String? = null
    messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      // The Dart side shows a thumbnail that it is handed; its size is printed, as the run's cache goes.
      override fun success(result: Any?) {
        // Only a String naming an existing file is read; ImageIO.read gives null for a non-image,
        // and then no size is added.
        val image = (result as? String)?.let(::File)?.takeIf { it.isFile }?.let(ImageIO::read)
        reply = "$result" + (image?.let { " (${it.width}x${it.height} image)" } ?: "")
      }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = "error $errorCode: $errorMessage"
      }
      override fun notImplemented() { reply = "notImplemented" }
    })
    // Replies from a worker thread are posted to the main looper.
    for (i in 1..6000) {
      shadowOf(Looper.getMainLooper()).idle()
      if (reply != null) break else Thread.sleep(10)
    }
    say("< $reply")
    // Services started by the call are created only here, after the reply line, so their
    // notification lines follow it.
    startServices()
    return "$reply"
  }

  fun pref(key: String, value: Any?) {
    val edit = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
    // Booleans stay booleans; anything else, numbers included, is stored as its string form, and
    // commit writes before returning.
    if (value is Boolean) edit.putBoolean(key, value) else edit.putString(key, "$value")
    edit.commit()
  }

  /** JPush's broadcast when the user taps a push notification. */
  fun open(json: String) {
    val notification = JSONObject(json)
    // optString gives "" for a missing title or alert, while missing extras leave that extra null.
    activity.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
      .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, notification.optString("title"))
      .putExtra(JPushInterface.EXTRA_ALERT, notification.optString("alert"))
      .putExtra(JPushInterface.EXTRA_EXTRA, notification.optJSONObject("extras")?.toString()))
    // The broadcast is delivered only once the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
  }

  // As the OS does: creates each service asked for once, then hands it every start.
  private fun startServices() {
    while (true) {
      // nextStartedService removes each start it returns, so the loop drains all queued since the
      // last call.
      val intent = shadowOf(activity.application).nextStartedService ?: return
      val name = intent.component!!.className
      val controller = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
      }
      // Every start passes flags 0 and startId 1.
      val service = shadowOf(controller.startCommand(0, 1).get())
      // A service that is not in the foreground prints nothing.
      val n = service.lastForegroundNotification ?: continue
      say("notification ${service.lastForegroundNotificationId} [${n.channelId}] " +
        "${n.extras.getString("android.title")} / ${n.extras.getString("android.text")}")
    }
  }

  /**
   * "  a  b c " gives ("a", "b c"); a single word gives (word, "").
   */
  private fun split(s: String) = s.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }

  /**
   * A JSON object becomes a Map of its top-level keys with nested values left as org.json objects;
   * JSON null comes back as JSONObject.NULL, not Kotlin null.
   */
  private fun value(json: String): Any? = JSONTokener(json).nextValue().let { v ->
    if (v is JSONObject) v.keys().asSequence().associateWith { v.get(it) } else v
  }
}
