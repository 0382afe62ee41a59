/*
 * Acts as a launch screen with no layout. It fills the shared Constant fields with ad unit ids, a
 * page address and country labels, then opens HomeActivity and closes itself.
 */
package com.cymerio.radio.fm

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.app.radio.activities.HomeActivity
import com.app.radio.sharing.Constant
import com.app.radio.utils.Utils

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before startActivity, so Constant already holds these values when HomeActivity
        // starts.
        setConstants()
        startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
        // finish() takes the splash off the back stack, so Back from the home screen does not
        // return here. The transition override comes after it so that it applies to this switch.
        finish()
        overridePendingTransition(
            R.anim.slide_top_start_fragment,
            R.anim.slide_top_end
        )
    }

    override fun onResume() {
        super.onResume()
        Utils.hideKeyboard(this)
    }

    private fun setConstants() {
        Constant.INTERSTITIAL = "ca-app-pub-0000000000000000/0000000001"
        Constant.REWARDED = "ca-app-pub-0000000000000000/0000000002"
        Constant.BANNER = "ca-app-pub-0000000000000000/0000000003"
        Constant.NATIVE = "ca-app-pub-0000000000000000/0000000004"
        Constant.FACEBOOK_PAGE = "https://community.example/radio-live/"
        Constant.COUNTRY = "Morocco"
        Constant.RADIO_TITLE = "Moroccan Radio"
    }
}
