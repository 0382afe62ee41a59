package com.app.radio.dialogfragments

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.app.radio.R
import com.app.radio.manager.RecordManager
import com.app.radio.viewmodels.RecordsViewModel

/**
 * Asks for the name of the record that just stopped, prefilled with the current song and channel,
 * then saves it and tells the Records tab to reload.
 */
class RecordSaveDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext())
        // The prefill is read when the dialog is built, so the title is the one current at that
        // moment.
        editText.setText(RecordManager.getInstance().recordTitle)
        return AlertDialog.Builder(requireContext())
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // An empty name falls back to the prefilled title.
                val name = editText.text.toString()
                // isBlank is checked rather than isEmpty, so a name of only spaces also falls back
                // to the prefilled title.
                RecordManager.getInstance()
                    .createRecord(if (name.isBlank()) RecordManager.getInstance().recordTitle else name)
                // Runs after createRecord returns, so the Records tab reloads once the record has
                // been created.
                ViewModelProviders.of(requireActivity()).get(RecordsViewModel::class.java).setRecord(true)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
