/*
 * Tile that inflates the add-photo item and exposes its image. It sets no listener itself, so
 * click handling is attached by callers through photoAddView.
 */
package com.galdanor.miyin.user.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseViewHolder2

class PhotoAddHolder(private val rootView: View) : BaseViewHolder2<UserPhotoVo>(rootView) {
    companion object {
        fun create(parent: ViewGroup?): PhotoAddHolder {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_photo_add, parent, false)
            return PhotoAddHolder(view)
        }
    }

    /**
     * Nullable because findViewById gives null when the layout lacks the id. Only this class can
     * reassign it.
     */
    var photoAddView: ImageView? = rootView.findViewById(R.id.iv_photo_add)
        private set
}
