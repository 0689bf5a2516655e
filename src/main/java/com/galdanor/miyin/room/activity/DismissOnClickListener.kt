/*
 * A reusable click listener that closes the bottom sheet dialog passed to its constructor.
 */
package com.galdanor.miyin.room.activity

import android.view.View
import com.galdanor.miyin.base.BaseBottomSheetDialog

internal class DismissOnClickListener(private val dialog: BaseBottomSheetDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
