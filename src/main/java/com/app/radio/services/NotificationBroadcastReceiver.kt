package com.app.radio.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager

/**
 * Receives the media notification's cancel button and swipe-away ("notification_cancelled"):
 * playback pauses and the screens are told. The play, pause, previous and next buttons are handled
 * by MediaNotificationManager's own receiver.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "notification_cancelled") {
            // Only a playing or loading player is paused; a stopped or failed one is left as it
            // is.
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY, PlayerStatus.IN_PROGRESS -> PlayerManager.pausePlay()
                else -> {}
            }
            // Sent even when nothing was paused, so the screens redraw from the current status.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(NotificationService.NOTIFICAITON_CHANGE))
        }
    }
}
