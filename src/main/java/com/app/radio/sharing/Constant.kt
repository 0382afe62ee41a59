package com.app.radio.sharing

/**
 * App-wide settings; SplashActivity fills the ad ids, links and country on every launch.
 */
object Constant {
    /**
     * var, not const, because these are assigned at run time.
     */
    var INTERSTITIAL = ""
    var REWARDED = ""
    var BANNER = ""
    var NATIVE = ""
    var FACEBOOK_PAGE = ""
    var COUNTRY = ""
    var RADIO_TITLE = ""

    // Base URL of the radio directory backend (sync data and artwork lookups).
    var BACKEND_URL = "http://127.0.0.1:8089/"

    // Address of the public-IP country lookup that LanguageActivity asks when no country is stored.
    var COUNTRY_LOOKUP_URL = "http://ip-api.com/json"
}
