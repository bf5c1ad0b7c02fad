/*
 * Wires a Flutter engine to native code through five MethodChannels: it starts the keep-alive
 * service, makes video thumbnails, sets the JPush heartbeat, passes an open-notification channel
 * to NotificationOpenReceiver, and toggles JPush collection consent. Each handler answers unknown
 * method names with notImplemented. Thumbnail requests go to a background thread that calls
 * extractVideoFrame, writes a JPEG under the cache directory, and returns its path on the UI
 * thread.
 */
package com.example.chuancun_app

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MainActivity : FlutterFragmentActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chuancun_app/keepalive")
    // startKeepAliveService catches its own exceptions, so "start" reports true even when the
    // service could not be started.
    channel.setMethodCallHandler { call, result ->
      if (call.method == "start") {
        startKeepAliveService()
        result.success(true)
      } else {
        result.notImplemented()
      }
    }

    // Frame extraction can be slow for local videos and first decoder setup.
    // Run it off the UI thread and return a cached thumbnail path to Flutter.
    val videoThumbChannel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "chuancun_app/video_thumbnail",
    )
    videoThumbChannel.setMethodCallHandler { call, result ->
      if (call.method != "thumbnailFile") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val videoPath = call.argument<String>("video")
      // Missing arguments fall back to a 256-pixel bound and JPEG quality 60.
      val maxSize = call.argument<Int>("maxSize") ?: 256
      val quality = call.argument<Int>("quality") ?: 60
      if (videoPath.isNullOrBlank()) {
        result.error("invalid_argument", "video path is required", null)
        return@setMethodCallHandler
      }

      Thread {
        try {
          val thumbDir = File(cacheDir, "video_thumbnails").apply { mkdirs() }
          // The nanoTime-based name gives each request its own file, so overlapping calls do not
          // write to the same path.
          val outFile = File(thumbDir, "video_${System.nanoTime()}.jpg")
          val frame = extractVideoFrame(videoPath, maxSize)
            ?: throw IllegalStateException("No video frame returned")
          FileOutputStream(outFile).use { stream ->
            frame.compress(Bitmap.CompressFormat.JPEG, quality, stream)
          }
          // A zero-length file is treated as a failure rather than returned to Flutter.
          if (outFile.length() <= 0L) {
            throw IllegalStateException("Empty video thumbnail")
          }
          // Flutter results must be delivered on the main thread, so both the success and the
          // error replies are posted back through runOnUiThread.
          runOnUiThread { result.success(outFile.absolutePath) }
        } catch (err: Throwable) {
          Log.e("MainActivity", "createVideoThumbnail failed", err)
          runOnUiThread {
            result.error("thumbnail_failed", err.message, null)
          }
        }
      }.start()
    }

    val jpushChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chuancun_app/jpush_keepalive")
    jpushChannel.setMethodCallHandler { call, result ->
      if (call.method == "setHeartbeatInterval") {
        val interval = call.arguments as Int
        JPushInterface.setHeartbeatInterval(this, interval)
        result.success(true)
      } else {
        result.notImplemented()
      }
    }

    // Channel used by NotificationOpenReceiver to report opened notifications to Flutter.
    NotificationOpenReceiver.setMethodChannel(
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chuancun_app/notification_open")
    )

    // Privacy consent from Flutter toggles JPush data collection.
    val privacyChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chuancun_app/jpush_privacy")
    privacyChannel.setMethodCallHandler { call, result ->
      if (call.method == "setPrivacyPolicy") {
        val args = call.arguments as? Map<*, *>
        // A missing map or a non-Boolean "agreed" value counts as false, which turns collection
        // auth off.
        val agreed = (args?.get("agreed") as? Boolean) ?: false
        JCollectionAuth.setAuth(this, agreed)
        result.success(true)
      } else {
        result.notImplemented()
      }
    }
  }

  private fun startKeepAliveService() {
    try {
      val intent = Intent(this, KeepAliveService::class.java)
      // From Android 8.0 on, startForegroundService obliges the service to call startForeground,
      // which KeepAliveService does in onStartCommand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
      } else {
        startService(intent)
      }
    } catch (e: Exception) {
      Log.e("MainActivity", "startKeepAliveService: $e")
    }
  }

  private fun extractVideoFrame(videoPath: String, maxSize: Int): Bitmap? {
    val retriever = MediaMetadataRetriever()
    try {
      FileInputStream(videoPath).use { stream ->
        retriever.setDataSource(stream.fd)
      }
      // Tries the sync frame at 0 µs, then the nearest frame of any type, then the same two at
      // 1,000,000 µs (1 s); if all return null, the caller fails with "No video frame returned".
      val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
        ?: retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST)
        ?: return null
      // The smaller ratio keeps the aspect ratio within a maxSize square. Example: with maxSize
      // 256, a 1920×1080 frame gives min(0.133, 0.237) = 0.133 and becomes 256×144. A 200×100
      // frame gives 1.28, so it is returned unscaled.
      val scale = minOf(maxSize / frame.width.toFloat(), maxSize / frame.height.toFloat())
      if (scale >= 1.0f) return frame
      return Bitmap.createScaledBitmap(
        frame,
        (frame.width * scale).toInt().coerceAtLeast(1),
        (frame.height * scale).toInt().coerceAtLeast(1),
        true,
      )
    } finally {
      // Catching release errors here stops them from replacing the returned frame or an exception
      // already being thrown.
      try {
        retriever.release()
      } catch (err: Exception) {
        Log.w("MainActivity", "release MediaMetadataRetriever failed", err)
      }
    }
  }
}
