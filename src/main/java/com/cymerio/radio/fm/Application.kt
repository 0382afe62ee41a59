/*
 * Sets up the process at launch: it registers the app context with the wallet helper, starts the
 * POA setup, and then starts OneSignal with in-focus notifications shown.
 */
package com.cymerio.radio.fm

import androidx.multidex.MultiDexApplication

import com.appcoins.migrator.InitialSetup
import com.appcoins.sdk.billing.helpers.WalletUtils
import com.onesignal.OneSignal

class Application : MultiDexApplication() {
    override fun onCreate() {
        // Both SDK calls run before super.onCreate(), and the OneSignal setup runs after it.
        setApplicationContextSDK()
        launchPOA()
        super.onCreate()
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }

    fun launchPOA() {
        InitialSetup.startPOA(this,applicationContext)
    }

    fun setApplicationContextSDK() {
        WalletUtils.setContext(applicationContext)
    }
}
