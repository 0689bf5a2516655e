/*
 * Click listener that closes the bottom sheet dialog it was built with, whichever view is tapped.
 */
package com.galdanor.miyin.user.fragment

import android.view.View
import com.galdanor.miyin.base.BaseBottomSheetDialog

internal class DismissDialogListener(private val dialog: BaseBottomSheetDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }


}
