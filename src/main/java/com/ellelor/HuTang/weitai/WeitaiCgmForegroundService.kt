/*
 * Keeps a foreground service running with an ongoing low-priority notification and lets callers
 * change that notification's text. The companion helpers start, notice and stop all send intents
 * to onStartCommand, which branches on the action. The shared running flag gates notice requests,
 * so text updates are dropped unless a start has already succeeded. noticeText holds the current
 * text between calls and is cleared on stop or destroy.
 */
package com.ellelor.HuTang.weitai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ellelor.HuTang.MainActivity
import com.ellelor.HuTang.R

class WeitaiCgmForegroundService : Service() {

    /**
     * Null means the default string resources are shown. Only a notice request sets it.
     */
    private var noticeText: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // A stop request returns before the foreground path below, so the notification is removed
        // rather than posted again.
        if (ACTION_STOP == action) {
            running = false
            noticeText = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Notice requests that arrive after a stop are ignored instead of restarting the service.
        // Otherwise the new text falls through and is applied by posting the notification again
        // under the same ID.
        if (ACTION_NOTICE == action) {
            if (!running) return START_NOT_STICKY
            noticeText = intent?.getStringExtra(EXTRA_NOTICE)
        }

        // ACTION_START, a notice, and any other or null action (as on a sticky restart) all reach
        // this point. running is set only after startForeground returns without throwing.
        return try {
            startAsForeground()
            running = true
            START_STICKY
        } catch (t: Throwable) {
            Log.e(TAG, "start foreground failed", t)
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        // Clearing the shared flag makes later notice calls no-ops once this instance is gone.
        running = false
        noticeText = null
        super.onDestroy()
    }

    private fun startAsForeground() {
        createChannelIfNeeded()

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Distinct request codes 0 and 1 keep the open-app and stop PendingIntents from replacing
        // each other. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The notification's stop button sends ACTION_STOP back to this same service.
        val stopIntent = Intent(this, WeitaiCgmForegroundService::class.java).apply { action = ACTION_STOP }
        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val built = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.weitai_cgm_fgs_title))
            .setContentText(noticeText ?: getString(R.string.weitai_cgm_fgs_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(noticeText ?: getString(R.string.weitai_cgm_fgs_big_text)))
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .addAction(R.mipmap.ic_launcher, getString(R.string.weitai_cgm_fgs_stop), stopPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        startForeground(NOTIFICATION_ID, built)
    }

    private fun createChannelIfNeeded() {
        // Notification channels exist only from Android 8.0. On earlier versions the notification
        // is posted without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.weitai_cgm_fgs_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.weitai_cgm_fgs_channel_desc)
            setShowBadge(false)
        }
        // Calling this on every start with the same channel ID does not create a duplicate
        // channel.
        mgr.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "WeitaiCgmFGS"

        const val ACTION_START = "com.ellelor.HuTang.action.WEITAI_CGM_FGS_START"
        const val ACTION_STOP = "com.ellelor.HuTang.action.WEITAI_CGM_FGS_STOP"
        const val ACTION_NOTICE = "com.ellelor.HuTang.action.WEITAI_CGM_FGS_NOTICE"
        const val EXTRA_NOTICE = "notice"

        private const val CHANNEL_ID = "weitai_cgm_sync"
        private const val NOTIFICATION_ID = 1002

        /**
         * It sits in the companion so the static helpers and the service instance share it. It is
         * volatile because they may run on different threads.
         */
        @Volatile
        private var running = false

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, WeitaiCgmForegroundService::class.java).apply { action = ACTION_START }
            ContextCompat.startForegroundService(context, intent)
        }

        @JvmStatic
        fun notice(context: Context, text: String?) {
            // This is checked here as well as in onStartCommand, so an idle service is not started
            // just to show text.
            if (!running) return
            val intent = Intent(context, WeitaiCgmForegroundService::class.java).apply {
                action = ACTION_NOTICE
                putExtra(EXTRA_NOTICE, text)
            }
            context.startService(intent)
        }

        @JvmStatic
        fun stop(context: Context) {
            // It is handled in onStartCommand before any foreground call, so the service tears
            // down without posting its notification.
            val intent = Intent(context, WeitaiCgmForegroundService::class.java).apply { action = ACTION_STOP }
            context.startService(intent)
        }
    }
}
