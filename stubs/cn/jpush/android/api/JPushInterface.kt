// Stand-in for the JPush Android SDK (not on Maven Central): no push connection; it keeps and logs what it
// is told. The constants are JPush's documented notification-opened action and extras.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
  const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
  const val EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
  const val EXTRA_ALERT = "cn.jpush.android.ALERT"
  const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

  /**
   * initCount and heartbeatInterval are this stub's own record for tests; JPush's interface has
   * neither.
   */
  var initCount = 0
  var heartbeatInterval: Int? = null

  fun init(context: Context) {
    Log.i("JPush", "init #${++initCount} for ${context.packageName}")
  }

  fun setHeartbeatInterval(context: Context, interval: Int) {
    heartbeatInterval = interval
    Log.i("JPush", "heartbeat interval $interval")
  }
}
