/*
 * Forwards a tapped JPush notification to Dart: onReceive copies the intent's title, alert and
 * extras strings into a map and invokes onNotificationOpened on the channel that setMethodChannel
 * stored. That channel sits in the companion and is shared by every receiver instance, so
 * setMethodChannel must run before a tap arrives; earlier taps are logged and lost.
 */
package com.example.chuancun_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import cn.jpush.android.api.JPushInterface

import io.flutter.plugin.common.MethodChannel

/** Tells Flutter which JPush notification the user tapped. */
class NotificationOpenReceiver : BroadcastReceiver() {
  companion object {
    // The system makes a receiver per broadcast, so the channel that MainActivity hands over lives here.
    private var methodChannel: MethodChannel? = null

    fun setMethodChannel(channel: MethodChannel) {
      methodChannel = channel
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != JPushInterface.ACTION_NOTIFICATION_OPENED) return
    // An extra the intent lacks becomes a null value under its key, not a missing key.
    val notification = mapOf(
      "title" to intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE),
      "alert" to intent.getStringExtra(JPushInterface.EXTRA_ALERT),
      "extras" to intent.getStringExtra(JPushInterface.EXTRA_EXTRA),
    )
    val channel = methodChannel
    if (channel == null) {
      // Flutter is not up yet, so nothing can take it.
      Log.w("NotificationOpen", "no Flutter channel yet: $notification")
      return
    }
    channel.invokeMethod("onNotificationOpened", notification)
  }
}
