package com.app.radio.sharing

import android.util.Log

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <br></br>
 * An update is only delivered to the observer if there was an explicit call to setValue()
 * or call() since the last delivery.
 * <br></br>
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)
    /**
     * Every observer gets its own wrapper, but they share one pending flag. The first wrapper to
     * win compareAndSet consumes the update and the rest skip it.
     */
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }


        // Observe the internal MutableLiveData
        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    @MainThread
    override fun setValue(t: T?) {
        // The flag is set before super.setValue because that call dispatches to active observers
        // synchronously. postValue also ends up here on the main thread.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        // Assigning value goes through setValue, so a null event is still delivered once.
        value = null
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
