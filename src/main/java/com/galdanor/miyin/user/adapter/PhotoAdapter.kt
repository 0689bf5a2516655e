/*
 * Shows a user's photos in a RecyclerView that mixes add, photo and empty cells, chosen per item
 * by UserPhotoVo.itemType. getItemViewType feeds that type to createHolder, which builds the
 * matching holder. bindHolder then wires the clicks: add and photo cells report through the base
 * item click listener, and the delete control reports through the OnPhotoClickListener set here.
 * editable decides whether photo cells show their delete control.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.galdanor.miyin.user.holder.EmptyHolder
import com.galdanor.miyin.user.holder.PhotoAddHolder
import com.galdanor.miyin.user.holder.PhotoHolder

class PhotoAdapter(private val uid: Long, private val glide: RequestManager, private val editable: Boolean = false)
    : BaseRecyclerAdapter<UserPhotoVo, BaseViewHolder2<UserPhotoVo>>() {

    /**
     * Receives delete taps only; plain photo and add taps go to the base class listener.
     */
    private var photoClickListener: OnPhotoClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder2<UserPhotoVo> {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<UserPhotoVo>?, position: Int) {
        bindHolder(holder, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder2<UserPhotoVo> {
        return when (viewType) {
            UserPhotoVo.ADD_ITEM -> PhotoAddHolder.create(parent)
            UserPhotoVo.NORMAL_ITEM -> PhotoHolder.create(parent, glide)
            UserPhotoVo.EMPTY_ITEM -> EmptyHolder.create(parent)
            else -> {
                // Any itemType other than the three known ones fails when the holder is created.
                throw RuntimeException("unKnow UserPhotoVo itemType!")
            }
        }
    }

    fun bindHolder(holder: BaseViewHolder2<UserPhotoVo>?, position: Int) {
        if (holder is PhotoAddHolder) {
            val view = holder.photoAddView
            if (view != null) {
                view.setOnClickListener {
                    if (getOnItemClickListener() != null) {
                        // The add cell has no photo, so the listener gets null along with the
                        // bound position.
                        getOnItemClickListener()?.onItemClick(null, position)
                    }

                }
            }
            return
        }


        if (holder is PhotoHolder) {
            val vo = getItem(position)

            // Delete visibility is set again on every bind, since holders are reused across cells.
            holder.setDeleteVisible(editable)

            holder.bind(vo, position, itemCount)

            val view = holder.photoView
            if (view != null) {
                view.setOnClickListener {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener()?.onItemClick(vo, position)
                    }

                }
            }
            val deleteView = holder.deleteView
            if (deleteView != null) {
                deleteView.setOnClickListener {
                    if (photoClickListener != null) {
                        // position is the one captured at bind time, not read again at tap time.
                        photoClickListener?.onPhotoClick(vo, position)
                    }

                }
            }

            return
        }

        if (holder is EmptyHolder) {
            holder.bind(getItem(position), position, itemCount)
            return
        }
    }

    override fun getItemViewType(position: Int): Int {
        getItem(position)?.let {
            return it.itemType
        }
        // With no item at this position, the base class view type is used, and createHolder
        // accepts it only if it matches one of the three known types.
        return super.getItemViewType(position)
    }

    /**
     * This stores the delete tap listener; item taps use getOnItemClickListener from the base
     * class.
     */
    fun setOnItemClickListener(listener: OnPhotoClickListener) {
        photoClickListener = listener
    }

    interface OnPhotoClickListener {
        fun onPhotoClick(vo: UserPhotoVo?, position: Int)
    }
}
