// Stand-in for the phone's video decoder: a Robolectric shadow of MediaMetadataRetriever that decodes
// H.264 MP4 with JCodec. robolectric.properties registers it, so the start and the tests both use it.
package com.example.chuancun_app.shadows

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.scale.AWTUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
  private var video: ByteArray? = null

  // The caller closes the stream as soon as this returns, so the bytes are read now.
  @Implementation
  fun setDataSource(fd: FileDescriptor) {
    video = FileInputStream(fd).readBytes()
  }

  // The frame nearest timeUs whatever the option; null where there is none (past the end, not a video).
  @Implementation
  fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
    val picture = try {
      // Only what JCodec's FrameGrab reads decodes here, and a failure, even with no data source
      // set, yields null; Android's decoder reads more formats.
      FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(video)))
        .seekToSecondPrecise(timeUs / 1e6).nativeFrame
    } catch (e: Exception) {
      null
    } ?: return null
    val image = AWTUtil.toBufferedImage(picture)
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
  }

  @Implementation
  fun release() {
    video = null
  }
}
