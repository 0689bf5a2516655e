/*
 * Photo list row shown when there are no photos. Its only content is the empty text carried by the
 * bound UserPhotoVo.
 */
package com.galdanor.miyin.user.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseViewHolder2

class EmptyHolder(private val rootView: View) : BaseViewHolder2<UserPhotoVo>(rootView) {
    companion object {
        fun create(parent: ViewGroup?): EmptyHolder {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_photo_empty, parent, false)
            return EmptyHolder(view)
        }
    }

    private val emptyTextView = rootView.findViewById<TextView>(R.id.tv_empty_text)

    override fun bind(t: UserPhotoVo?, layoutPosition: Int, adapterPosition: Int) {
        super.bind(t, layoutPosition, adapterPosition)
        // A null item clears the text instead of keeping the previous row's message.
        emptyTextView.text = t?.emptyText
    }
}
