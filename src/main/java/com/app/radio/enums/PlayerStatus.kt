package com.app.radio.enums

/**
 * Player state shown by the lists and the player: playing, loading, failed or stopped.
 */
enum class PlayerStatus {
    /**
     * IN_PROGRESS is the loading state; NotificationBroadcastReceiver pauses on it as well as on
     * IN_PLAY.
     */
    IN_PLAY, IN_PROGRESS, IN_ERROR, IN_STOP
}
