/*
 * Shows the text from the "message" intent extra on a waiting screen, and its back image simply
 * finishes the activity.
 */
package com.galdanor.miyin.user.activity

import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.widget.TextView
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity

class WaitingChargeResultActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_waiting_charge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = intent.getStringExtra("message")
        showMessage(message)
    }

    private fun showMessage(message: String) {
        val textView: TextView = findViewById(R.id.tv_waiting_charge)
        textView.text = message
        val imageView: AppCompatImageView = findViewById(R.id.iv_back)
        // Finishing returns to whichever screen started this one.
        imageView.setOnClickListener {
            finish()
        }
    }

    companion object
}
