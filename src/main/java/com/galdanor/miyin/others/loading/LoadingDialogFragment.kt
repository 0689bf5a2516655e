/*
 * Shows a loading indicator in a dialog, inflating its layout unattached and making the dialog
 * window's background transparent so only the layout's own content is visible.
 */
package com.galdanor.miyin.others.loading

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.miyin.R

class LoadingDialogFragment : DialogFragment() {

    companion object {
        /**
         * The simple class name, usable as the tag when showing or finding this fragment.
         */
        val TAG: String = LoadingDialogFragment::class.java.simpleName!!
    }

    override fun onCreateView(inflater: LayoutInflater?, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater?.inflate(R.layout.dialog_fragment_loading, viewGroup, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
