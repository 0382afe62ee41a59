package com.app.radio.dialogfragments

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.app.radio.R

/**
 * Sleep timer choice: a list of minute counts; the pick goes to the host activity, which must
 * implement OnSleepFragmentListener.
 */
class SleepDialogFragment : DialogFragment() {

    interface OnSleepFragmentListener {
        fun setSleepTime(sleepTime: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // List items are built from this array in the same order, so `which` indexes straight into
        // it.
        val minutes = intArrayOf(5, 10, 15, 30, 45, 60, 90, 120)
        return AlertDialog.Builder(requireContext())
            .setItems(minutes.map { "$it min" }.toTypedArray()) { _, which ->
                (activity as OnSleepFragmentListener).setSleepTime(minutes[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
