/*
 * Asks the user to confirm deleting one recording and, on confirmation, removes its file and its
 * database row. The record id comes from the "recordId" argument, and the record is loaded when
 * the view is created. The target fragment learns through RecordDeleteInterface which record was
 * removed, so it can update its list.
 */
package com.app.radio.dialogfragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.app.radio.R
import com.app.radio.models.Record
import com.app.radio.sync.DB
import com.app.radio.utils.Utils

class RecordDeleteDialogFragment : DialogFragment() {
    interface RecordDeleteInterface {
        fun updateRecordAdapter(record: Record)
    }

    private lateinit var recordDeleteInterface: RecordDeleteInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog must be shown with a target fragment that implements RecordDeleteInterface;
        // otherwise this cast fails in onCreate, before any view exists.
        recordDeleteInterface = targetFragment as RecordDeleteInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_delete_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        val displayMetrics = DisplayMetrics()
        val window = dialog!!.window
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Dims the screen behind the dialog to half strength.
        dialog?.window?.setDimAmount(0.5f)
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Sized like the rating dialog: two thirds of the screen width, so 1080 pixels gives 720,
        // centred.
        window!!.setLayout((width / 1.5).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle gives null here, and a bundle without the key gives 0 from
        // getLong.
        val currentRecordId = arguments?.getLong("recordId")
        // Loaded once and reused by the OK handler, so the file lookup, the delete and the
        // callback all act on this same instance.
        val record = DB.sharedInsance().daoSession.recordDao.load(currentRecordId)


        this.requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            // Cancelling only dismisses; nothing is changed.
            this.dismiss()
        }

        this.requireView().findViewById<TextView>(R.id.ok).setOnClickListener {
            val file = Utils.getFile(record, this.requireContext())
            // The database row is removed and the adapter told only once the file is gone: deleted
            // now, or already missing. If deleting an existing file fails, the dialog stays open and
            // the record remains.
            if (file.delete() || !file.exists()) {
                DB.sharedInsance().daoSession.recordDao.delete(record)
                recordDeleteInterface.updateRecordAdapter(record)
                dismiss()
            }
        }
    }
}
