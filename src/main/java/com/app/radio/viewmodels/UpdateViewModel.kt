/*
 * Passes update signals between screens that share this ViewModel. Each setter writes a list
 * position, a podcast id or an open flag into its own LiveData, and a matching read-only property
 * exposes it. Observers that subscribe later still get the last value. Each holds null until its
 * setter first runs.
 */
package com.app.radio.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UpdateViewModel : ViewModel() {
    private val countryChannelsUpdateLiveData = MutableLiveData<Int>()
    private val worldChannelsUpdateLiveData = MutableLiveData<Int>()
    private val favoritesUpdateLiveData = MutableLiveData<Int>()
    private val channelsUpdateLiveData = MutableLiveData<Int>()
    private val categoryUpdateLiveData = MutableLiveData<Int>()
    private val podcastLiveData = MutableLiveData<Long>()
    private val categoryChannelsOpenLiveData = MutableLiveData<Boolean>()
    private val subcategoriesOpenLiveData = MutableLiveData<Boolean>()

    /**
     * Every setter assigns value, which must run on the main thread and notifies active observers
     * at once. Writing the same position twice still notifies them again.
     */
    fun setUpdateCountryChannels(position: Int) {
        countryChannelsUpdateLiveData.value = position
    }

    fun setUpdateWorldChannels(position: Int) {
        worldChannelsUpdateLiveData.value = position
    }

    fun setUpdateFavorites(position: Int){
        favoritesUpdateLiveData.value = position
    }

    /**
     * Carries a podcast id as a Long, not an Int list position like the other setters.
     */
    fun setUpdatePodcasts(podcastId:Long)
    {
        podcastLiveData.value = podcastId
    }

    fun setChannelUpdate(position: Int) {
        channelsUpdateLiveData.value = position
    }

    /**
     * Writes subcategoriesOpenLiveData, which is the field read back through openPodcasts.
     */
    fun setOpenPodcasts(isChannelsOpen:Boolean)
    {
        subcategoriesOpenLiveData.value = isChannelsOpen
    }

    fun setCategoryUpdate(position: Int) {
        categoryUpdateLiveData.value = position
    }

    fun setCategoryOpenChannels(isChannelsOpen:Boolean)
    {
        categoryChannelsOpenLiveData.value = isChannelsOpen
    }

    val updateCountryChannels: LiveData<Int>
        get() = countryChannelsUpdateLiveData

    val updateWorldChannels: LiveData<Int>
        get() = worldChannelsUpdateLiveData

    val updateFavorites: LiveData<Int>
        get() = favoritesUpdateLiveData

    val channelUpdate: LiveData<Int>
        get() = channelsUpdateLiveData

    val updatePodcasts: LiveData<Long>
        get() = podcastLiveData

    val openPodcasts: LiveData<Boolean>
        get() = subcategoriesOpenLiveData

    val categoryUpdate: LiveData<Int>
        get() = categoryUpdateLiveData

    val categoryOpenChannels: LiveData<Boolean>
        get() = categoryChannelsOpenLiveData

}
