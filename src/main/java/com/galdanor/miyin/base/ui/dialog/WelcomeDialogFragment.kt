/*
 * Welcome dialog that shows a fixed string with part of it coloured, plus one button that opens
 * the account screen and then closes the dialog. Sizing and window styling come from
 * BaseDialogFragment, except for the width, which onStart replaces with wrap-content.
 */
package com.galdanor.miyin.base.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import kotlinx.android.synthetic.main.dialog_notice_show_layout.*

class WelcomeDialogFragment : BaseDialogFragment() {

    companion object {
        private const val TAG = "e"
        fun newInstance(): WelcomeDialogFragment {
            return WelcomeDialogFragment()
        }

        fun getDialogTag(): String {
            return TAG
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_notice_show_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val text = getString(R.string.welcome_content)
        // The span covers the characters from length-6 up to but not including length-2. For a
        // 20-character string that is indices 14 to 17. The string must be at least 6 characters
        // long or the span indices go out of range.
        val contentSpan = SpannableString(text)
        // Highlight the characters shortly before the end of the text
        contentSpan.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF9B3CFA")),
                text.length - 6,
                text.length - 2,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // These synthetic view references resolve against the fragment view, which exists only
        // after onCreateView returns.
        tv_dialog_content.text = contentSpan

        // The account screen is opened before dismissing, and dismissAllowingStateLoss avoids a
        // crash if the state has already been saved.
        btn_go_look.setOnClickListener {
            Router.openAccount(context)
            dismissAllowingStateLoss()
        }
    }
}
