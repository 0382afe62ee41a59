package com.app.radio.enums

/**
 * Which list or tab started the current playback (PlayerManager.channelType).
 */
enum class ChannelType {
    /**
     * Reordering changes each value's ordinal(), which anything stored by ordinal relies on.
     */
    PODCAST, CATEGORY, COUNTRY, WORLD, FAVORITE, RECORD
}
