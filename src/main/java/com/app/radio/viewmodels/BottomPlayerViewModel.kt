package com.app.radio.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Each value tells HomeActivity that the player was closed to the bottom player; the value is
 * the image URL to show there.
 */
class BottomPlayerViewModel : ViewModel() {
    private val homeBottomPlayerLiveData = MutableLiveData<String?>()

    fun setHomeBottomPlayer(url: String?) {
        // LiveData's setValue must be called on the main thread and throws elsewhere. Background
        // callers would need postValue.
        homeBottomPlayerLiveData.value = url
    }

    val homeBottomPlayer: LiveData<String?>
        get() = homeBottomPlayerLiveData
}
