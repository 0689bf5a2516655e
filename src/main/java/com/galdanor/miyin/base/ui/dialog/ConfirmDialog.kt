/*
 * Confirmation dialog with a message, an OK button and an optional cancel button. newInstance
 * packs the message and two flags into the fragment arguments. onCreate reads them back, and
 * onViewCreated applies them to the views and wires the buttons to the listeners. Callers observe
 * the result through three listener interfaces: confirm, cancel and dismiss.
 */
package com.galdanor.miyin.base.ui.dialog

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galdanor.lib_business.config.ParamConstants
import com.galdanor.miyin.R

class ConfirmDialog : BaseDialogFragment() {

    companion object {
        private const val TAG = "b"
        /**
         * The argument keys written here must match the ones read in onCreate: "second" holds
         * cancelOnTouchOutside and the data-type key holds showCancelButton.
         */
        fun newInstance(content: String, showCancelButton: Boolean = true, cancelOnTouchOutside: Boolean = true): ConfirmDialog {
            val dialog = ConfirmDialog()
            val bundle = Bundle()
            bundle.putString("data", content)
            bundle.putBoolean("second", cancelOnTouchOutside)
            bundle.putBoolean(ParamConstants.getDataTypeName(), showCancelButton)
            dialog.arguments = bundle
            return dialog
        }

        fun getDialogTag(): String {
            return TAG
        }
    }

    private var content = ""
    private var contentText: TextView? = null
    private var okButton: Button? = null
    private var cancelButton: Button? = null
    private var showCancelButton = true
    private var cancelOnTouchOutside = true

    /**
     * The cancel and dismiss listeners are public properties, while the confirm listener is set
     * through setOnConfirmListener. All of them must be assigned before the user taps, because the
     * click handlers read them at click time.
     */
    var cancelListener: CancelListener? = null
    private var okListener: OnConfirmListener? = null
    var dismissListener: DismissListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener) {
        okListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These arguments exist only when the dialog was created through newInstance, which writes
        // all three keys.
        content = arguments.getString("data")
        showCancelButton = arguments.getBoolean(ParamConstants.getDataTypeName())
        cancelOnTouchOutside = arguments.getBoolean("second")
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Runs after the base onStart, so the window wraps its content instead of taking the base
        // near-full-screen width.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater?.inflate(R.layout.dialog_notice_layout, container, false)!!
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base onViewCreated has just enabled cancel-on-outside-touch; this line replaces that
        // with the value passed in.
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))

        contentText = view?.findViewById(R.id.tv_dialog_content)
        okButton = view?.findViewById(R.id.btn_dialog_ok)
        cancelButton = view?.findViewById(R.id.btn_dialog_cancel)

        contentText?.text = content
        cancelButton?.visibility = if (showCancelButton) View.VISIBLE else View.GONE

        // Without a cancel listener the button just closes the dialog
        cancelButton?.setOnClickListener {
            if (cancelListener == null) {
                dismissAllowingStateLoss()
            } else {
                cancelListener?.onCancel()
            }
        }

        // The OK button does not dismiss the dialog itself, so the confirm listener has to do so
        // if the dialog should close.
        okButton?.setOnClickListener {
            okListener?.onConfirm()
        }
    }

    /**
     * Fires for every dismissal, including the cancel button, an outside touch and a dismiss from
     * the confirm listener.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        dismissListener?.onDismissed()
    }

    interface OnConfirmListener {
        fun onConfirm()
    }

    interface CancelListener {
        fun onCancel()
    }

    interface DismissListener {
        fun onDismissed()
    }
}
