/*
 * Holds two shared flags, one for whether recording is on and one for whether the record player is
 * open. Each has a setter and a read-only LiveData getter.
 */
package com.app.radio.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class RecordsViewModel : ViewModel() {
    private val recordLiveData = MutableLiveData<Boolean>()
    private val recordPlayerOpenLiveData = MutableLiveData<Boolean>()

    /**
     * Assigning value notifies active observers at once and must happen on the main thread.
     */
    fun setRecord(record: Boolean) {
        recordLiveData.value = record
    }

    fun setRecordPlayerOpen(isRecordPlayerOpen: Boolean)
    {
        recordPlayerOpenLiveData.value = isRecordPlayerOpen
    }

    fun getRecord(): LiveData<Boolean> {
        return recordLiveData
    }

    fun getRecordPlayerOpen(): LiveData<Boolean> {
        return recordPlayerOpenLiveData
    }
}
