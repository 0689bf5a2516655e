/*
 * Builds a horizontal row with an optional numeric code field and a send button, and runs a
 * count-down that keeps the button disabled after a send. The click listener is only told of the
 * click; startCountDown must be called separately. Each call to startCountDown cancels any running
 * timer before starting a new one. Detaching from the window cancels the timer and resets the
 * button, so a detached view stops counting.
 */
package com.galdanor.miyin.user.widget

import android.content.Context
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galdanor.miyin.R

/**
 * SMS code field with a "send" button. A click on the button goes to the listener; the caller
 * starts the 60 s count-down ([startCountDown]) once the code was sent, and the button is disabled
 * until it ends. With `app:etcd_showInput="false"` only the button is shown (the screen has its own
 * code field).
 */
class EditTextCountDownView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * A fun interface, so Kotlin callers can pass a lambda; the send button itself is passed to
     * it.
     */
    fun interface OnSmsSendClickListener {
        fun onSmsSendClick(view: TextView?)
    }

    private val codeInput = EditText(context)
    private val sendButton = TextView(context)
    private var listener: OnSmsSendClickListener? = null
    private var timer: CountDownTimer? = null

    /** The code typed in, trimmed. */
    val smsCode: String
        get() = codeInput.text.toString().trim()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // showInput defaults to true, and the typed array is recycled right after it is read.
        val array = context.obtainStyledAttributes(attrs, R.styleable.EditTextCountDownView)
        val showInput = array.getBoolean(R.styleable.EditTextCountDownView_etcd_showInput, true)
        array.recycle()

        codeInput.setHint(R.string.input_sms_code)
        codeInput.inputType = InputType.TYPE_CLASS_NUMBER
        codeInput.setSingleLine()
        codeInput.setBackgroundResource(R.drawable.bg_input)
        codeInput.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        codeInput.setHintTextColor(ContextCompat.getColor(context, R.color.text_gray))
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal))
        // Three quarters of the page margin in whole pixels: 16 gives 12 and 15 gives 11.
        val padding = resources.getDimensionPixelSize(R.dimen.page_margin) * 3 / 4
        codeInput.setPadding(padding, 0, padding, 0)
        // The field is still created when hidden, so smsCode then reads an empty field.
        if (showInput) {
            addView(codeInput, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }

        sendButton.gravity = Gravity.CENTER
        sendButton.setPadding(padding, 0, padding, 0)
        sendButton.setText(R.string.send_code)
        sendButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal))
        // A disabled button gets no clicks, so the listener is not called during the count-down.
        sendButton.setOnClickListener { listener?.onSmsSendClick(sendButton) }
        addView(sendButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setOnSmsSendClickListener(listener: OnSmsSendClickListener?) {
        this.listener = listener
    }

    /** Disables the button and counts 60 s down on it; then it can send again. */
    fun startCountDown() {
        timer?.cancel()
        sendButton.isEnabled = false
        timer = object : CountDownTimer(COUNT_DOWN_MILLIS, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are rounded up: 59,400 ms left shows 60, and 1 ms left shows 1.
                sendButton.text = context.getString(R.string.sms_count_down, (millisUntilFinished + 999L) / 1000L)
            }

            override fun onFinish() {
                sendButton.isEnabled = true
                sendButton.setText(R.string.send_code_again)
            }
        }.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer?.cancel()
        timer = null
        // Restores the initial send state, so a view attached again can send at once.
        sendButton.isEnabled = true
        sendButton.setText(R.string.send_code)
    }

    companion object {
        private const val COUNT_DOWN_MILLIS = 60_000L
    }
}
