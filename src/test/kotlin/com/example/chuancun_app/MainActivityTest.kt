/*
 * Checks MainActivity's channels through an AppExample host: each test sends Dart-side calls,
 * preference writes or notification taps and asserts on the printed lines, the services started
 * and what the JPushInterface and JCollectionAuth objects recorded. Those objects are
 * process-wide, so tests compare against values read at their start. After each test every started
 * service is destroyed, so KeepAliveService's JPush state does not leak into the next.
 */
package com.example.chuancun_app

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import org.jcodec.api.awt.AWTSequenceEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit makes a new instance per test, so each test gets a fresh host and activity.
   */
  private val host = AppExample()
  private val keepAlive = KeepAliveService::class.java.name

  // KeepAliveService's JPush flag lasts for the process; destroying the service clears it for the next test.
  @After
  fun stopServices() = host.services.values.forEach { it.destroy() }

  /**
   * start must reply "true" whether or not consent is stored.
   */
  private fun start() = assertEquals("true", host.call("chuancun_app/keepalive", "start", null))

  @Test
  fun keepAliveStartsForegroundServiceThatInitsJPush() {
    host.pref("privacy_agreed", true)
    // Read first, as initCount is global and earlier tests may have raised it.
    val inits = JPushInterface.initCount
    start()
    // The last line is startServices' notification line: id 1001 on channel chuancun_keepalive.
    assertEquals("notification 1001 [chuancun_keepalive] 传存 / 推送服务运行中", host.printed.last())
    val tap = shadowOf(host.services.getValue(keepAlive).get()).lastForegroundNotification.contentIntent
    // Tapping the keep-alive notification must open MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(tap).savedIntent.component!!.className)
    assertTrue(JCollectionAuth.auth)
    assertEquals(inits + 1, JPushInterface.initCount)
  }

  @Test
  fun jpushStartsOnlyWithStoredConsentOncePerProcessAndAgainAfterDestroy() {
    val inits = JPushInterface.initCount
    start()
    // Without stored consent the service starts but JPush is not initialised.
    assertEquals(inits, JPushInterface.initCount)
    host.pref("privacy_agreed", true)
    start()
    // The second start reaches the same service instance and must not initialise again.
    start()
    assertEquals(inits + 1, JPushInterface.initCount)
    // Removed so the next start builds a new instance and After does not destroy this one twice.
    host.services.remove(keepAlive)!!.destroy()
    start()
    assertEquals(inits + 2, JPushInterface.initCount)
  }

  @Test
  fun heartbeatGoesToJPushAndANonIntIsAnError() {
    assertEquals("true", host.call("chuancun_app/jpush_keepalive", "setHeartbeatInterval", 45))
    assertEquals(45, JPushInterface.heartbeatInterval)
    // A String argument makes the handler throw; the messenger replies with code "error", hence
    // "error error:".
    assertTrue(host.call("chuancun_app/jpush_keepalive", "setHeartbeatInterval", "45").startsWith("error error:"))
  }

  @Test
  fun privacyConsentSetsAuthAndMissingAgreedCountsAsFalse() {
    // null stands for an absent agreed value, which must leave auth false even right after true
    // was set.
    for (agreed in listOf(true, null)) {
      assertEquals("true", host.call("chuancun_app/jpush_privacy", "setPrivacyPolicy", mapOf("agreed" to agreed)))
      assertEquals(agreed ?: false, JCollectionAuth.auth)
    }
  }

  @Test
  fun openedNotificationReachesDart() {
    host.open("""{"title": "T", "alert": "A", "extras": {"id": 7}}""")
    // extras reach Dart as a JSON string, since the receiver passes the intent's string extra
    // through.
    assertEquals("dart <- chuancun_app/notification_open onNotificationOpened {title=T, alert=A, extras={\"id\":7}}",
      host.printed.last())
  }

  @Test
  fun unknownMethodsAreNotImplemented() {
    for (channel in listOf("keepalive", "video_thumbnail", "jpush_keepalive", "jpush_privacy")) {
      assertEquals("notImplemented", host.call("chuancun_app/$channel", "nope", null))
    }
  }

  private fun thumbnail(video: String, maxSize: Int = 256) =
    host.call("chuancun_app/video_thumbnail", "thumbnailFile", mapOf("video" to video, "maxSize" to maxSize))

  @Test
  fun thumbnailIsAScaledJpegOfTheFirstFrameAndNeverUpscaled() {
    val video = File(host.activity.cacheDir, "v.mp4")
    val encoder = AWTSequenceEncoder.createSequenceEncoder(video, 10)
    val red = BufferedImage(80, 48, BufferedImage.TYPE_3BYTE_BGR).apply {
      graphics.run { color = Color.RED; fillRect(0, 0, 80, 48) }
    }
    repeat(5) { encoder.encodeImage(red) }
    encoder.finish()
    // Pairs of maxSize to expected size: 40 scales 80x48 by 0.5 to 40x24; 500 exceeds both sides,
    // so the frame stays 80x48.
    for ((maxSize, size) in listOf(40 to (40 to 24), 500 to (80 to 48))) {
      // call appends " (WxH image)" to the path, so it is cut off first.
      val image = ImageIO.read(File(thumbnail(video.path, maxSize).substringBefore(" (")))
      assertEquals(size, image.width to image.height)
      // (20, 12) lies inside even the 40x24 image; loose bounds allow for lossy compression.
      val pixel = Color(image.getRGB(20, 12))
      assertTrue(pixel.red > 200 && pixel.green < 60 && pixel.blue < 60)
    }
  }

  @Test
  fun thumbnailErrors() {
    // A blank path is rejected before any decoding.
    assertEquals("error invalid_argument: video path is required", thumbnail(" "))
    val text = File(host.activity.cacheDir, "notes.txt").apply { writeText("not a video") }
    assertTrue(thumbnail(text.path).startsWith("error thumbnail_failed:"))
  }
}
