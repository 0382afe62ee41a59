/*
 * Builder.build stores titles, colors, cancel title and color and the touch-outside flag in the
 * fragment arguments, and sets the listener as a plain field. onCreateView builds the views from
 * those arguments, onStart applies the touch-outside flag and pins the window to the bottom at
 * full width, and onDismiss reports to the listener. The byUserAction field is shared between the
 * button handlers and onDismiss, and it is read only after a handler has had its chance to clear
 * it.
 */
package com.app.radio.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Bottom action sheet built in code: the "other" buttons in one block and a cancel button below.
 * A button reports its index (0 = first other button) to the listener and closes the sheet;
 * cancel, back or a touch outside close it with byUserAction = true.
 */
class ActionSheet : DialogFragment() {
    /**
     * Set only by Builder.build. While null, clicks and dismissals go unreported because every
     * call goes through ?.
     */
    private var listener: ActionSheetListener? = null
    /**
     * Starts true. Only an "other" button clears it, just before calling dismiss, so onDismiss can
     * tell a chosen button from every other way of closing.
     */
    private var byUserAction = true

    interface ActionSheetListener {
        fun onButtonClicked(actionSheet: ActionSheet, btnIdx: Int)
        fun onDismiss(actionSheet: ActionSheet, byUserAction: Boolean)
    }

    /**
     * Defaults: no other buttons, an empty cancel title in black, closable by an outside touch,
     * and no listener.
     */
    class Builder {
        private var titles: Array<String> = arrayOf()
        private var colors: IntArray = intArrayOf()
        private var cancelTitle: String = ""
        private var cancelColor: Int = Color.BLACK
        private var cancelableOnTouchOutside = true
        private var listener: ActionSheetListener? = null

        /**
         * Titles and colors are paired by index. A title without a color at its index is drawn
         * black, and extra colors are ignored.
         */
        fun setOtherBtn(titles: Array<String>, colors: IntArray): Builder {
            this.titles = titles
            this.colors = colors
            return this
        }

        fun setCancelBtn(title: String, color: Int): Builder {
            cancelTitle = title
            cancelColor = color
            return this
        }

        fun setCancelableOnTouchOutside(cancelable: Boolean): Builder {
            cancelableOnTouchOutside = cancelable
            return this
        }

        fun setActionSheetListener(listener: ActionSheetListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Example: setOtherBtn(["Share", "Delete"], [BLUE]) gives a blue "Share" at index 0 and a
         * black "Delete" at index 1.
         */
        fun build(): ActionSheet {
            val sheet = ActionSheet()
            sheet.arguments = Bundle().apply {
                putStringArray(ARG_TITLES, titles)
                putIntArray(ARG_COLORS, colors)
                putString(ARG_CANCEL_TITLE, cancelTitle)
                putInt(ARG_CANCEL_COLOR, cancelColor)
                putBoolean(ARG_CANCELABLE_OUTSIDE, cancelableOnTouchOutside)
            }
            sheet.listener = listener
            return sheet
        }
    }

    /**
     * With a null manager nothing is shown; otherwise the sheet is added under the tag
     * "ActionSheet".
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) show(manager, TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the dialog's title bar; theme 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        // Missing arguments read as empty. A sheet with no other buttons still shows an empty
        // white block above the cancel button.
        val titles = args.getStringArray(ARG_TITLES) ?: arrayOf()
        val colors = args.getIntArray(ARG_COLORS) ?: intArrayOf()
        val margin = dp(8)

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(margin, margin, margin, margin)

        val group = LinearLayout(context)
        group.orientation = LinearLayout.VERTICAL
        group.background = roundedBackground()
        titles.forEachIndexed { index, title ->
            if (index > 0) {
                val divider = View(context)
                divider.setBackgroundColor(Color.LTGRAY)
                group.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            }
            val color = if (index < colors.size) colors[index] else Color.BLACK
            group.addView(button(title, color) {
                // The order matters: the listener sees the click while the sheet is still showing,
                // and the flag is false before dismiss triggers onDismiss.
                listener?.onButtonClicked(this, index)
                byUserAction = false
                dismiss()
            })
        }
        root.addView(group)

        // Cancel only dismisses. No onButtonClicked call is made, and byUserAction stays true.
        val cancel = button(args.getString(ARG_CANCEL_TITLE) ?: "", args.getInt(ARG_CANCEL_COLOR)) { dismiss() }
        cancel.background = roundedBackground()
        val cancelParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cancelParams.topMargin = margin
        root.addView(cancel, cancelParams)
        return root
    }

    override fun onStart() {
        super.onStart()
        // Default true matches the Builder's default.
        dialog?.setCanceledOnTouchOutside(requireArguments().getBoolean(ARG_CANCELABLE_OUTSIDE, true))
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached on every dismissal, including after a button click, and receives the flag's
        // value at that moment.
        listener?.onDismiss(this, byUserAction)
    }

    /**
     * Makes an 18sp centred label at least 52dp tall with no background of its own. The cancel
     * button gets its rounded one afterwards.
     */
    private fun button(title: String, color: Int, onClick: () -> Unit): TextView {
        val button = TextView(requireContext())
        button.text = title
        button.setTextColor(color)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        button.gravity = Gravity.CENTER
        button.minHeight = dp(52)
        button.setOnClickListener { onClick() }
        return button
    }

    private fun roundedBackground(): GradientDrawable {
        val background = GradientDrawable()
        background.setColor(Color.WHITE)
        background.cornerRadius = dp(12).toFloat()
        return background
    }

    /**
     * Truncates toward zero. At density 2.75, dp(8) is 22 px and dp(12) is 33 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private companion object {
        const val TAG = "ActionSheet"
        const val ARG_TITLES = "titles"
        const val ARG_COLORS = "colors"
        const val ARG_CANCEL_TITLE = "cancelTitle"
        const val ARG_CANCEL_COLOR = "cancelColor"
        const val ARG_CANCELABLE_OUTSIDE = "cancelableOnTouchOutside"
    }
}
