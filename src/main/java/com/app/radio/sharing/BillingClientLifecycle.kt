/*
 * Connects a Play Billing client for the "remove.ads" in-app product and turns billing results
 * into callbacks on a registered BillingInterface. create builds the client and starts the
 * connection. Once setup succeeds, onBillingSetupFinished requests the product details and the
 * cached purchases. The flag passed to create selects one of two modes: a check mode that only
 * reports ownership, or a buy mode that launches the purchase flow and saves "isAdsRemoved" in
 * default shared preferences. setBillingInterface and activity should be set before create,
 * because the callbacks that follow use both.
 */
package com.app.radio.sharing

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * This is a lifecycle-aware singleton class that connects ([BillingClient]) and disconnects
 * ([BillingClient].endConnection()) the billing client for the remove-ads in-app purchase.
 *
 * The singleton instance needs an instance of the application so this would need to be injected
 * into this class at creation.
 */
class BillingClientLifecycle private constructor(private val app: Application) : LifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Assigned only by create or checkPurchases, so calling destroy or any query before one of
     * them throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * processPurchases posts to this on every update, and SingleLiveEvent delivers each posting at
     * most once, to one observer.
     */
    private val purchaseUpdateEvent: SingleLiveEvent<List<Purchase>?> = SingleLiveEvent()
    private val purchases: MutableLiveData<List<Purchase>> = MutableLiveData<List<Purchase>>()
    private val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>>()
    /**
     * True selects check mode: an OK purchase update reports alreadyOwned, and
     * onSkuDetailsResponse never launches the billing flow.
     */
    private var isCheckProductPurchased = false
    private var billingInterface: BillingInterface? = null
    /**
     * Must be non-null whenever the purchase flow is launched or an owned item is saved to
     * preferences, because those paths dereference it with !!.
     */
    var activity: Activity? = null

    /**
     * Create the billing client and start its connection if it is not ready yet.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create(isProductPurchased: Boolean) {
        // The flag is stored before the client exists, so every callback from this connection sees
        // the chosen mode.
        this.isCheckProductPurchased = isProductPurchased
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // The outcome of startConnection arrives asynchronously in onBillingSetupFinished, through
        // this object as listener.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // ending the connection only when ready, so a client that never connected is left alone.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    fun checkPurchases() {
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    override fun onBillingServiceDisconnected() {}
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // querySkuDetails returns at once and answers later in onSkuDetailsResponse, so
        // queryPurchases, which is synchronous here, usually finishes first.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) { // The billing client is ready. You can query purchases here if required.
            querySkuDetails()
            queryPurchases()
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Response codes not listed below are ignored. For example, ITEM_ALREADY_OWNED in buy mode
        // stores isAdsRemoved=true and then calls alreadyOwned.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (isCheckProductPurchased) {
                    billingInterface?.alreadyOwned()
                } else if (purchases == null) {
                    processPurchases(null)
                } else {
                    processPurchases(purchases)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                billingInterface?.cancelRemoveAd()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (isCheckProductPurchased) {
                    billingInterface?.onPurchased()
                } else {
                    PreferenceManager.getDefaultSharedPreferences(activity!!).edit()
                        .putBoolean("isAdsRemoved", true).apply()
                    billingInterface?.alreadyOwned()
                }
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                billingInterface?.cancelRemoveAd()
            }
        }
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        // Process the result.
        if (skuDetailsList.isNullOrEmpty()) {
            // With no product details to buy, ownership falls back to the client's purchase cache,
            // where any purchase in the PURCHASED state counts as owned. A PENDING purchase does
            // not count.
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            when (result.billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    val owned = result.purchasesList?.any {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                    } ?: false
                    if (owned) {
                        billingInterface?.alreadyOwned()
                    }
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    if (isCheckProductPurchased) {
                        billingInterface?.onPurchased()
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(activity!!).edit()
                            .putBoolean("isAdsRemoved", true).apply()
                        billingInterface?.alreadyOwned()
                    }
                }
            }
        } else {
            // Only the first entry is used for the flow. The request asks for the single SKU
            // "remove.ads", so the list normally holds at most one entry.
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList[0])
                .build()
            // In check mode the details are dropped: no flow is launched and skusWithSkuDetails is
            // left unchanged.
            if (!isCheckProductPurchased) {
                val responseCode = launchBillingFlow(activity, flowParams)
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The map is keyed by SKU string and is posted only after the flow launched
                    // with OK. For example, one result for "remove.ads" gives a map of size 1.
                    val newSkusDetailList = HashMap<String, SkuDetails>()
                    for (skuDetails in skuDetailsList) {
                        newSkusDetailList[skuDetails.sku] = skuDetails
                    }
                    skusWithSkuDetails.postValue(newSkusDetailList)
                } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR || responseCode == BillingClient.BillingResponseCode.ERROR) {
                    billingInterface?.cancelRemoveAd()
                }
            }
        }
    }

    private fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // The result comes back on the billing callback. onPurchased runs only for OK, and a
        // failed acknowledgement gives no callback.
        billingClient.acknowledgePurchase(
            params
        ) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingInterface != null) {
                billingInterface!!.onPurchased()
            }
        }
    }

    private fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): Int {
        if (!billingClient.isReady) {
            // The not-ready state is only logged. The launch still runs, and its response code
            // shows the failure to the caller.
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = billingClient.launchBillingFlow(activity!!, params)
        return billingResult.responseCode
    }

    /**
     * Acknowledges each PURCHASED purchase that is not yet acknowledged, one asynchronous call per
     * token. Purchases in other states are skipped.
     */
    private fun logAcknowledgementStatus(purchasesList: List<Purchase>) {
        for (purchase in purchasesList) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            if (purchase.isAcknowledged) {
                println()
            } else {
                val token = purchase.purchaseToken
                acknowledgePurchase(token)
            }
        }
    }

    /**
     * Send purchase SingleLiveEvent and update purchases LiveData, then acknowledge any
     * purchases that are not acknowledged yet.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        // postValue is used so this can run off the main thread. A null list is posted to both
        // LiveData values, and acknowledgement is skipped.
        purchaseUpdateEvent.postValue(purchasesList)
        purchases.postValue(purchasesList)
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList)
        }
    }

    /**
     * Query Google Play Billing for existing in-app purchases.
     */
    private fun queryPurchases() {
        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        val inAppPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // A null result and a result with a null purchase list both end as processPurchases(null).
        if (inAppPurchase == null) {
            processPurchases(null)
        } else if (inAppPurchase.purchasesList == null) {
            processPurchases(null)
        } else {
            processPurchases(inAppPurchase.purchasesList)
        }
    }

    /**
     * The SKU list is fixed to "remove.ads". The response goes to onSkuDetailsResponse because
     * this object is passed as the listener.
     */
    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(listOf("remove.ads"))
            .build()
        params?.let { p ->
            billingClient.querySkuDetailsAsync(p, this)
        }
    }

    fun setBillingInterface(billingInterface: BillingInterface) {
        this.billingInterface = billingInterface
    }

    /**
     * Results reach the UI only through these three callbacks: onPurchased after a confirmed
     * purchase, alreadyOwned when ownership is found, and cancelRemoveAd when an attempt ends
     * without a purchase.
     */
    interface BillingInterface {
        fun onPurchased()
        fun alreadyOwned()
        fun cancelRemoveAd()
    }

    companion object {
        private const val TAG = "BillingLifecycle"
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null
        /**
         * Double-checked locking on the volatile INSTANCE creates a single instance. The app
         * argument is used only on the first call, and later calls return the existing instance
         * whatever Application they pass.
         */
        fun getInstance(app: Application): BillingClientLifecycle {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = BillingClientLifecycle(app)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
