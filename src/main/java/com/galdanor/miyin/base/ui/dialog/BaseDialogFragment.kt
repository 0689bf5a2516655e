/*
 * Base dialog fragment that strips the platform dialog chrome and sizes the window to near screen
 * width. onViewCreated hides the title divider, allows cancelling by touching outside and clears
 * the window background. onStart then fixes the width, so subclasses that call super first can
 * override any of these settings afterwards.
 */
package com.galdanor.miyin.base.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.DisplayUtils

open class BaseDialogFragment : DialogFragment() {

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The divider id is looked up by name at runtime, and any failure is only logged so the
        // dialog still shows.
        try {
            // Hide the platform title divider
            val dividerId = resources.getIdentifier("android:id/titleDivider", null, null)
            val divider = dialog?.findViewById<View>(dividerId)
            divider?.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dialog?.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
    }

    override fun onStart() {
        super.onStart()
        // The width is screen width minus 60dp, leaving 30dp per side; for example, a 1080px
        // screen at density 3 gives 1080 - 180 = 900px.
        dialog?.window?.setLayout((DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 60f)).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
