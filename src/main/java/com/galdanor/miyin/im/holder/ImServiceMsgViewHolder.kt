/*
 * Shows a service message in a chat list as either a text title or a rounded image, and makes the
 * row tappable to open a web link, a room or an in-app page depending on the attachment type.
 * inflateContentView runs first to look up the views in the layout named by getContentResId and to
 * read the corner radius. bindContentView then reads the message's ServiceMsgAttachment on every
 * bind. It hides all views, shows only the one the type calls for, and installs a click listener
 * that switches on the same type.
 */
package com.galdanor.miyin.im.holder

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.galdanor.lib_business.room.attachment.ServiceMsgAttachment
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * @description 客服消息
 */
@Keep
class ImServiceMsgViewHolder(adapter: BaseMultiItemFetchLoadAdapter<IMMessage, BaseViewHolder>) : MsgViewHolderBase(adapter) {
    /**
     * These stay null until inflateContentView runs, so the bind code reaches them only through
     * safe calls.
     */
    private var msgTitle: TextView? = null
    private var msgDesc: TextView? = null
    private var msgImg: ImageView? = null
    private var mLlayout: LinearLayout? = null
    /**
     * Corner radius in pixels for the image's RoundedCorners transform, read once per holder from
     * a dimension resource.
     */
    private var roundRadius: Int = 0

    override fun inflateContentView() {
        msgTitle = findViewById(R.id.tv_msg_title)
        msgDesc = findViewById(R.id.iv_msg_desc)
        msgImg = findViewById(R.id.iv_msg_image)
        mLlayout = findViewById(R.id.ll_msg_layout)
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        this.roundRadius = view.context.resources.getDimensionPixelOffset(R.dimen.home_item_corner)
    }

    override fun bindContentView() {
        val attachment = message?.attachment as ServiceMsgAttachment
        // Holders are reused, so every view is hidden first. Otherwise a row that once showed an
        // image would keep it when rebound to a text message. msgDesc is not shown again by any
        // branch below.
        msgImg?.visibility = View.GONE
        msgTitle?.visibility = View.GONE
        msgDesc?.visibility = View.GONE
        // A type outside both lists leaves all three views hidden.
        when (attachment.type) {
            ServiceMsgAttachment.typeText, ServiceMsgAttachment.typeTxtLink, ServiceMsgAttachment.typeTxtRoom, ServiceMsgAttachment.typeTxtPage -> {
                msgTitle?.visibility = View.VISIBLE
                msgTitle?.text = attachment.text
            }
            ServiceMsgAttachment.typePict, ServiceMsgAttachment.typePicLink, ServiceMsgAttachment.typePicRoom, ServiceMsgAttachment.typePicPage -> {

                msgImg?.visibility = View.VISIBLE
                // Clearing the Glide request before setting the default icon keeps an earlier
                // pending load for this recycled view from replacing it later.
                if (TextUtils.isEmpty(attachment.uri)) {
                    MiYinGlide.with(view.context).clear(this.msgImg)
                    msgImg?.setImageResource(R.drawable.ic_default_icon)
                } else {
                    // CenterCrop runs before RoundedCorners, so the corners are cut on the already
                    // cropped image.
                    MiYinGlide.with(view.context).load(attachment.uri)
                            .placeholder(R.drawable.ic_default_icon)
                            .error(R.drawable.ic_default_icon)
                            .transform(CenterCrop(), RoundedCorners(roundRadius))
                            .into(this.msgImg)
                }
            }
        }

        // The listener is replaced on each bind and captures this bind's attachment, so a tap acts
        // on the message shown right now.
        this.mLlayout?.setOnClickListener {
            when (attachment.type) {
                // Plain and link images do nothing when tapped.
                ServiceMsgAttachment.typePict, ServiceMsgAttachment.typePicLink -> {}
                ServiceMsgAttachment.typeTxtLink -> if (!TextUtils.isEmpty(attachment.uri)) {
                    Router.openH5(view.context, attachment.uri ?: "")
                }
                // Here uri holds a room id. If it is not numeric, toLong throws
                // NumberFormatException and the tap is dropped.
                ServiceMsgAttachment.typeTxtRoom, ServiceMsgAttachment.typePicRoom -> if (!TextUtils.isEmpty(attachment.uri)) {
                    try {
                        Router.openRoom(view.context, attachment.uri?.toLong())
                    } catch (ignored: NumberFormatException) {
                    }

                }
                // Page types hand uri to Router.navigate as it stands, with no emptiness check.
                ServiceMsgAttachment.typeTxtPage, ServiceMsgAttachment.typePicPage -> Router.navigate(view.context, attachment.uri)
            }
        }
    }

    override fun getContentResId(): Int {
        return R.layout.item_service_msg_attachment
    }
}
