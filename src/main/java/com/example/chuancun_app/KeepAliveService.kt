/*
 * Runs a foreground service that keeps an ongoing, minimum-importance notification visible and, at
 * most once per process lifetime, enables JPush data collection and initializes JPush when the
 * Flutter-side consent flag is true. onCreate registers the notification channel; each
 * onStartCommand then promotes the service to the foreground with that channel's notification and
 * attempts the JPush setup, returning START_STICKY. The companion flag is shared state between
 * these calls: onStartCommand sets it after a successful init, and onDestroy clears it so the next
 * start tries again.
 */
package com.example.chuancun_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

/**
 * 前台保活服务 (Native)
 *
 * 功能：
 * 1. 前台服务（系统级通知，不可滑掉）——保活进程
 * 2. 重新初始化 JPush
 *
 * 生命周期：
 * - 由 Flutter 通过 MethodChannel 调用 MainActivity 启动
 * - START_STICKY：服务被系统杀掉后自动重启
 */
class KeepAliveService : Service() {
  /**
   * Because the flag lives in the companion object, it is process-wide and outlives a single
   * service instance until onDestroy resets it.
   */
  companion object {
    private const val TAG = "KeepAliveSvc"
    private const val CHANNEL_ID = "chuancun_keepalive"
    private const val NOTIFICATION_ID = 1001

    /** 防止同一进程存活期间重复初始化 JPush */
    private var sJpushInitialized = false
  }

  override fun onCreate() {
    super.onCreate()
    Log.d(TAG, "onCreate")
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.d(TAG, "onStartCommand")
    // Runs on every start command, so the foreground call that startForegroundService demands is
    // always made before any JPush work.
    startForeground(NOTIFICATION_ID, buildNotification())
    reinitJpushIfNeeded()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    Log.d(TAG, "onDestroy")
    // 服务被杀时，下次启动可重新初始化 JPush
    sJpushInitialized = false
    super.onDestroy()
  }

  /**
   * 认证初始化 JPush — setAuth + init。
   *
   * 仅在用户已同意隐私政策时执行。
   * 同一进程内幂等（sJpushInitialized 开关）。
   */
  private fun reinitJpushIfNeeded() {
    if (sJpushInitialized) {
      Log.d(TAG, "JPush already initialized, skip")
      return
    }
    try {
      // 检查隐私协议是否已由用户同意
      val prefs = applicationContext
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      // A missing key reads as false, so JPush is skipped until the consent flag is stored as
      // true; the init flag stays unset, and a later start checks again.
      val agreed = prefs.getBoolean("privacy_agreed", false)
      if (!agreed) {
        Log.w(TAG, "用户尚未同意隐私政策，跳过 JPush 初始化")
        return
      }

      // 1) setAuth(true) — 隐私协议授权
      JCollectionAuth.setAuth(applicationContext, true)
      Log.d(TAG, "JCollectionAuth.setAuth(true) — 用户已同意隐私政策")

      // 2) init — 启动 JPush SDK
      JPushInterface.init(applicationContext)
      // Set only after both SDK calls return, so any exception leaves it false and the next
      // onStartCommand retries.
      sJpushInitialized = true
      Log.d(TAG, "JPush re-initialized successfully")
    } catch (e: Exception) {
      Log.e(TAG, "JPush re-init failed: ${e.message}")
    }
  }

  // ── 通知通道（Android 8.0+ 必需） ───────────────────────

  private fun createNotificationChannel() {
    // Re-creating a channel with an existing ID does not add a second channel, so calling this
    // from every onCreate is harmless.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "传存推送服务",
      NotificationManager.IMPORTANCE_MIN, // 最低优先级 = 不发声/不振动
    ).apply {
      description = "保持推送通道活跃"
      setShowBadge(false)
    }
    val nm = getSystemService(NotificationManager::class.java)
    nm?.createNotificationChannel(channel)
  }

  // ── 前台通知 ─────────────────────────────────────────

  private fun buildNotification(): Notification {
    // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE marks the intent as
    // unchangeable by other apps.
    val pendingIntent = PendingIntent.getActivity(
      this, 0,
      packageManager.getLaunchIntentForPackage(packageName),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("传存")
      .setContentText("推送服务运行中")
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentIntent(pendingIntent)
      .setOngoing(true) // 不可滑动消除
      .build()
  }
}
