/*
 * Runs a home-screen widget whose button toggles playback of a bundled audio track. Every
 * broadcast enters onReceive, which builds the RemoteViews and component name before the base
 * class dispatches onUpdate, so onUpdate depends on those fields already being set. A click sends
 * SYNC_CLICKED back to this class and flips between startMedia and stopMedia, which swap the
 * button image and push it to all instances of the widget.
 */
package com.apps.nervous.communism

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

class RedButton : AppWidgetProvider() {
    private lateinit var widget: ComponentName
    private lateinit var remoteViews: RemoteViews

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("BUTTON", "onUpdate")
        remoteViews.setOnClickPendingIntent(R.id.redButton, getPendingSelfIntent(context, SYNC_CLICKED))
        appWidgetManager.updateAppWidget(widget, remoteViews)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // These assignments must come before super.onReceive, because that call can reach
        // onUpdate, which reads both lateinit fields.
        remoteViews = RemoteViews(context.packageName, R.layout.redbutton)
        widget = ComponentName(context, RedButton::class.java)

        if (SYNC_CLICKED == intent.action) {
            Log.d("BUTTON", "Button pressed")
            remoteViews.setOnClickPendingIntent(R.id.redButton, getPendingSelfIntent(context, SYNC_CLICKED))
            if (isPlaying) {
                stopMedia(context)
            } else {
                startMedia(context)
            }
        }
        super.onReceive(context, intent)
    }

    private fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        Log.d("BUTTON", "getPending")
        val intent = Intent(context, javaClass)
        intent.action = action
        // The target class plus the SYNC_CLICKED action is what routes the click back into
        // onReceive.
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    private fun startMedia(context: Context) {
        mediaPlayer = MediaPlayer.create(context, R.raw.hymne)
        mediaPlayer!!.start()
        isPlaying = true
        Toast.makeText(context, R.string.toast_on, Toast.LENGTH_LONG).show()
        remoteViews.setImageViewResource(R.id.redButton, R.mipmap.ic_widget_stache_round)
        AppWidgetManager.getInstance(context).updateAppWidget(ComponentName(context, RedButton::class.java), remoteViews)

        // When the track ends, this resets the image, the player and the flag, so the next click
        // starts playback again.
        mediaPlayer!!.setOnCompletionListener { stopMedia(context) }
    }

    private fun stopMedia(context: Context) {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        remoteViews.setImageViewResource(R.id.redButton, R.mipmap.ic_widget_round)
        AppWidgetManager.getInstance(context).updateAppWidget(ComponentName(context, RedButton::class.java), remoteViews)
        // Cleared even when no player exists, so the flag and the image always end up matching.
        isPlaying = false
    }

    companion object {

        /**
         * These are kept in the companion object so playback state persists across broadcasts.
         */
        var mediaPlayer: MediaPlayer? = null
        val SYNC_CLICKED = "automaticWidgetSyncButtonClick"
        var isPlaying = false
    }
}
