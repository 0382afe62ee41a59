/*
 * Shows a centred prompt asking the user to rate the app and records the choice in default shared
 * preferences. Each of the three buttons dismisses the dialog, stores the current time under
 * lastRateDialog and writes its own rateState string. Only the rate button also opens the store
 * page for this app's package. onResume sizes the window each time the dialog comes back to the
 * foreground.
 */
package com.app.radio.dialogfragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.app.radio.R

import java.util.Date

class RateDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rate, container, false)
    }

    override fun onResume() {
        super.onResume()
        val displayMetrics = DisplayMetrics()
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val params = dialog!!.window!!.attributes
        val width = displayMetrics.widthPixels
        dialog?.window?.attributes = params
        // Width is two thirds of the screen width, truncated, so 1080 pixels gives 720; height
        // follows the content.
        dialog?.window?.setLayout((width / 1.5).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One editor is shared by all three listeners; each button dismisses the dialog, so
        // normally only one set of writes happens.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

        this.requireView().findViewById<TextView>(R.id.rateItNow).setOnClickListener {
            this.dismiss()

            // The market: scheme opens the store app; if no activity handles it, the same details
            // page is opened as a web URL.
            try {
                this.requireContext()
                        .startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + this.requireContext().packageName)))
            } catch (anfe: ActivityNotFoundException) {
                this.requireContext()
                        .startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + this.requireContext().packageName)))
            }

            // Written only after one of the two intents has started.
            editor.putLong("lastRateDialog", Date().time)
            editor.putString("rateState", "after_6_month")
            editor.apply()
        }

        this.requireView().findViewById<TextView>(R.id.remindMeLater).setOnClickListener {
            this.dismiss()
            editor.putLong("lastRateDialog", Date().time)
            // Reminding later stores after_1_month, declining stores after_2_month and rating
            // stores after_6_month.
            editor.putString("rateState", "after_1_month")
            editor.commit()
            editor.apply()
        }

        this.requireView().findViewById<TextView>(R.id.no).setOnClickListener {
            this.dismiss()
            editor.putLong("lastRateDialog", Date().time)
            editor.putString("rateState", "after_2_month")
            editor.commit()
            editor.apply()
        }
    }
}
