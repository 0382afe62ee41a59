/*
 * Holds one shared favorite flag: setFavorite writes a Boolean into LiveData, and getFavorite
 * exposes it read-only to observers.
 */
package com.app.radio.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FavoritesViewModel : ViewModel() {
    private val isFavoriteLiveData = MutableLiveData<Boolean>()
    fun setFavorite(isFavorite: Boolean) {
        isFavoriteLiveData.value = isFavorite
    }

    fun getFavorite(): LiveData<Boolean> {
        return isFavoriteLiveData
    }
}
