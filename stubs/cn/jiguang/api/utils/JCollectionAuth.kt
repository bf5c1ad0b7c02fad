// Stand-in for the JPush SDK's JCollectionAuth (not on Maven Central): keeps and logs the consent it is given.
package cn.jiguang.api.utils

import android.content.Context
import android.util.Log

object JCollectionAuth {
  var auth = false

  fun setAuth(context: Context, auth: Boolean) {
    this.auth = auth
    Log.i("JCollectionAuth", "setAuth($auth)")
  }
}
