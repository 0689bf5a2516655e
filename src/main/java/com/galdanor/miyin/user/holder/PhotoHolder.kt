/*
 * Photo tile that loads the bound item's photoUrl at 260 by 260 through the shared Glide
 * RequestManager. It exposes the photo and delete views so callers can attach clicks and toggle
 * the delete icon through setDeleteVisible.
 */
package com.galdanor.miyin.user.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.ui.BaseViewHolder2

class PhotoHolder(private val rootView: View, private val glide: RequestManager)
    : BaseViewHolder2<UserPhotoVo>(rootView) {
    companion object {
        fun create(parent: ViewGroup?, glide: RequestManager): PhotoHolder {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_photo, parent, false)
            return PhotoHolder(view, glide)
        }
    }

    var photoView: ImageView? = rootView.findViewById(R.id.iv_photo)
        private set
    var deleteView: ImageView? = rootView.findViewById(R.id.iv_photo_delete)
        private set

    override fun bind(t: UserPhotoVo?, layoutPosition: Int, adapterPosition: Int) {
        super.bind(t, layoutPosition, adapterPosition)
        // A null item skips loading, so the tile keeps its previous image.
        if (t == null) return
        photoView?.let { ImageLoader2.loadSized(glide, t.photoUrl, it, 260, 260) }
    }

    fun setDeleteVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden delete icon takes no layout space.
        deleteView?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
