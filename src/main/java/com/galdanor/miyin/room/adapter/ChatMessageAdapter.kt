/*
 * Renders chat-room messages as styled rows in a RecyclerView, one TextView per row. The backing
 * list changes through addMessages, setMessages and clearMessages, and each of them notifies the
 * adapter. On bind, the row's color and style are reset. A binder is then chosen by message type
 * and, for custom messages, by the attachment's first value. Each binder builds its text through
 * SpanBuilder, mixing colored text with AsyncImageSpan images. The text, gift, car and notice
 * binders also set a click listener that passes an account or uid string to the constructor's
 * listener.
 */
package com.galdanor.miyin.room.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_business.face.FaceManager
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.CarMsgAttachment
import com.galdanor.lib_business.room.attachment.FaceAttachment
import com.galdanor.lib_business.room.attachment.GiftAttachment
import com.galdanor.lib_business.room.attachment.RoomNoticeAttachment
import com.galdanor.lib_common.utils.InvisibleChars
import com.galdanor.miyin.R
import com.galdanor.miyin.room.widget.AsyncImageSpan
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import java.util.ArrayList

/**
 * messages is the live backing list, and it is the caller's own list when one is passed. parent is
 * used to post the scroll and to scroll. listener receives the account or uid string of a tapped
 * row. All sizes below are converted from dp to pixels once, at construction, using the context
 * from UtilsCore.
 */
class ChatMessageAdapter(
        private val messages: MutableList<ChatRoomMessage> = ArrayList(),
        val parent: RecyclerView,
        private val listener: (String) -> Unit) : RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>() {
    //内边距
    private var paddingH = DisplayUtils.dp2px(UtilsCore.get().context, 4f)
    /**
     * Vertical padding, applied together with paddingH to every row in applyItemStyle.
     */
    private var paddingV = DisplayUtils.dp2px(UtilsCore.get().context, 2f)
    /**
     * Pixel size of gift icons, used as both width and height.
     */
    private var iconSize = DisplayUtils.dp2px(UtilsCore.get().context, 35f)

    /**
     * gap and the two icon sizes below are used only by bindFaceMessage. gap is the padding passed
     * with small face images.
     */
    private var gap = DisplayUtils.dp2px(UtilsCore.get().context, 7f)
    private var smallIconSize = DisplayUtils.dp2px(UtilsCore.get().context, 22f)
    private var largeIconSize = DisplayUtils.dp2px(UtilsCore.get().context, 30f)
    /**
     * tipColor marks nicknames and system text. nickColor marks the sender name in plain text
     * messages.
     */
    private var tipColor = ContextCompat.getColor(UtilsCore.get().context, R.color.room_tip_color)
    private var nickColor = ContextCompat.getColor(UtilsCore.get().context, R.color.common_bg_color2)
    private var positions: MutableList<Int> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return createMessageHolder(parent, viewType)
    }

    private fun createMessageHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") viewType: Int): MessageViewHolder {
        // Every row inflates the same layout whatever the message type, so viewType is ignored.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_room_screen_msg, parent, false)
        return MessageViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        bindMessage(holder, position)
    }

    /**
     * Views are recycled, so line spacing, color, background and padding are reset on every bind
     * before a type-specific binder sets the text.
     */
    private fun bindMessage(viewHolder: MessageViewHolder, position: Int) {
        val message = messages[position]
        message?.let {
            val contentView: TextView = viewHolder.textView

            contentView.setLineSpacing(0f, 1f)
            // Reset to white because a tip message bound earlier to this view leaves it in
            // tipColor.
            contentView.setTextColor(Color.WHITE)

            applyItemStyle(contentView)

            val type = if (message != null) message.msgType else null
            type?.let {
                when (it) {
                    MsgTypeEnum.text -> {
                        bindTextMessage(message, contentView)
                    }
                    MsgTypeEnum.tip -> {
                        contentView.setTextColor(tipColor)
                        contentView.text = message.content
                    }
                    MsgTypeEnum.custom -> {
                        // The attachment is cast to BaseMsgAttachment; any other attachment type
                        // throws ClassCastException here. first then selects the matching subclass
                        // cast.
                        var attachment = message.attachment as BaseMsgAttachment
                        val first = attachment.first
                        when (first) {
                            BaseMsgAttachment.getFirstRoomGift() -> {
                                bindGiftMessage(contentView, attachment as GiftAttachment, message)
                            }
                            BaseMsgAttachment.getFirstRoomFace() -> {
                                bindFaceMessage(contentView, attachment as FaceAttachment, message)
                            }
                            // A first value of 7 is shown as a room notice: the sharer's nick plus
                            // a fixed suffix, drawn in yellow by bindNoticeMessage.
                            7 -> {
                                attachment = attachment as RoomNoticeAttachment
                                val str = attachment.nick + " 分享了房间"
                                bindNoticeMessage(contentView, attachment, str)
                            }

                            BaseMsgAttachment.getFirstRoomCar() -> {
                                bindCarMessage(contentView, attachment as CarMsgAttachment)
                            }
                        }

                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Builds a welcome line: the quoted nick and the car name, with the car name in yellow and the
     * rest in tipColor. A null carName becomes an empty segment.
     */
    private fun bindCarMessage(contentView: TextView, attachment: CarMsgAttachment) {
        val builder = SpanBuilder(contentView).appendSpan("欢迎", ForegroundColorSpan(tipColor))
                .appendSpan("\"" + attachment.nick +"\"", ForegroundColorSpan(tipColor))
                .appendSpan("驾着 ", ForegroundColorSpan(tipColor))
                .appendSpan(attachment.carName?:"", ForegroundColorSpan(Color.YELLOW))
                .appendSpan(" 回家！", ForegroundColorSpan(tipColor))
                .build()
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var uid = attachment.uid
                // uid is turned into a string, and the listener fires only when that string is
                // non-empty, so a null uid does nothing.
                if (!TextUtils.isEmpty(uid?.toString())) {
                    listener.invoke(attachment.uid?.toString()!!)
                }
            }
        })
        contentView.text = builder
    }

    /**
     * Appends without replacing. Empty input is ignored; the new rows are announced at once, and
     * the scroll runs on the next frame through the RecyclerView.
     */
    fun addMessages(messages: List<ChatRoomMessage>, animation: Boolean = false) {
        if (CollectionUtils.isEmpty(messages)) {
            return
        }
        // start is the first new index. With 5 existing rows and 3 added, rows 5 to 7 are
        // announced as inserted.
        val start = this.messages.size

        this.messages.addAll(messages)
        notifyItemRangeInserted(start, messages.size)
        parent.post(object : Runnable {
            override fun run() {
                if (animation) {
                    // The last index is read when the Runnable runs, so rows added between posting
                    // and running are included.
                    parent.scrollToPosition(this@ChatMessageAdapter.messages.size - 1)
                }
            }
        })
    }

    //礼物消息显示
    private fun bindGiftMessage(contentView: TextView, attachment: GiftAttachment, chatRoomMessage: ChatRoomMessage) {
        // For an unknown second value, span stays empty. The row then shows no text but still gets
        // the click listener.
        var span: CharSequence? = null
        val second = attachment.second
        when(second){
            BaseMsgAttachment.getSecondRoomGiftOne() -> {
                // Without the result object, the method returns before setting any text or click
                // listener.
                val giftOneResultVo = attachment.giftOneResultVo ?: return
                val sendGiftNickname = InvisibleChars.replaceInvisibleChars(giftOneResultVo.nick)
                val receiveGiftNickname = InvisibleChars.replaceInvisibleChars(giftOneResultVo.targetNick)
                // The count is shown after the icon; for example, giftNum 5 becomes X5.
                val giftNum = "X" + giftOneResultVo.giftNum
                // Sender and receiver appear in tipColor around a translucent white verb. An empty
                // icon URL is passed as empty, and appendImage skips it.
                span = SpanBuilder(contentView)
                        .appendSpan(sendGiftNickname, ForegroundColorSpan(tipColor))
                        .appendSpan(" 送给 ", ForegroundColorSpan(Color.parseColor("#4DFFFFFF")))
                        .appendSpan(receiveGiftNickname, ForegroundColorSpan(tipColor))
                        .appendImage(if (TextUtils.isEmpty(giftOneResultVo.giftIcon)) "" else giftOneResultVo.giftIcon, iconSize, iconSize)
                        .appendSpan(giftNum, ForegroundColorSpan(Color.WHITE))
                        .build()
            }
            BaseMsgAttachment.getSecondRoomGiftMul() -> {
                // Multi-target gift: the receiver is a fixed label, the verb is plain white, and
                // the count is italic instead of colored.
                val giftMulResultVo = attachment.giftMulResultVo ?: return
                val sendGiftNickname = InvisibleChars.replaceInvisibleChars(giftMulResultVo.nick)
                val giftNum = "X" + giftMulResultVo.giftNum
                span = SpanBuilder(contentView)
                        .appendSpan(sendGiftNickname, ForegroundColorSpan(tipColor))
                        .appendSpan(" 送给 ", ForegroundColorSpan(Color.WHITE))
                        .appendSpan("麦上所有人", ForegroundColorSpan(tipColor))
                        .appendImage(if (TextUtils.isEmpty(giftMulResultVo.giftIcon)) "" else giftMulResultVo.giftIcon, iconSize, iconSize)
                        .appendSpan(giftNum, StyleSpan(Typeface.ITALIC))
                        .build()
            }
            else -> {
                span = ""
            }
        }

        // Tapping reports the message's sender account, not the nicknames inside the attachment.
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!TextUtils.isEmpty(chatRoomMessage.fromAccount)) {
                    listener.invoke(chatRoomMessage.fromAccount)
                }
            }
        })
        contentView.text = span
    }


    /**
     * Looks up the face definition in FaceManager by faceId, then appends one image per result
     * index after the sender's nick. If faceResultVo is null or no definition matches, no text is
     * set.
     */
    private fun bindFaceMessage(contentView: TextView, attachment: FaceAttachment, message: ChatRoomMessage) {
        val builder = SpanBuilder(contentView)

        attachment.faceResultVo?.let { faceResultVo ->
            var faceVo = FaceManager.getInstance().faces?.find { faceResultVo.faceId == it.id }

            faceVo?.let {
                var sendNick = faceResultVo.nick
                var invisibleNick = InvisibleChars.replaceInvisibleChars(sendNick ?: "")
                builder.appendSpan(invisibleNick, ForegroundColorSpan(tipColor))
                        .append(" 出 ")


                // Every index uses the same faceVo, so the same branch runs on each pass, and
                // width and height carry over between passes.
                var width = largeIconSize
                var height = largeIconSize
                faceResultVo.resultIndices.forEach { i ->
                    if (faceVo!!.id == 17 || "shaizi".equals(faceVo.enName)) {
                        // Keeps the large width and derives the height; with a width of 90 px,
                        // height = (90 / 1.36).toInt() = 66.
                        height = (width / 1.36f).toInt()
                        builder.appendImage(faceVo.getFacePath(i), width, height)
                    } else if (faceVo.id == 24 || "pukepai".equals(faceVo.enName)
                            || faceVo.id == 55 || "shengxiao".equals(faceVo.enName)) {
                        // Narrow tiles with gap padding; with smallIconSize at 66 px, height = (66
                        // / 0.7).toInt() = 94.
                        width = smallIconSize
                        height = (width / 0.7f).toInt()
                        builder.appendImage(faceVo.getFacePath(i), width, height, gap)
                    } else {
                        // All other faces are square at largeIconSize.
                        builder.appendImage(faceVo.getFacePath(i), width, height)
                    }
                }
                contentView.text = builder.build()
            }

        }

    }


    private fun bindTextMessage(chatRoomMessage: ChatRoomMessage, contentView: TextView) {
        val extension = chatRoomMessage.chatRoomMessageExtension
        // With no extension, the nick falls back to a fixed label. The name is followed by a
        // full-width colon and the content.
        val nickname = if (extension == null) "我" else extension.senderNick
        val spanStr = SpanBuilder(contentView).appendSpans(nickname, ForegroundColorSpan(nickColor))
                .append("：" + chatRoomMessage.content)
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!TextUtils.isEmpty(chatRoomMessage.fromAccount)) {
                    listener.invoke(chatRoomMessage.fromAccount)
                }
            }
        })
        contentView.text = spanStr.build()
    }

    //分享房间通知
    private fun bindNoticeMessage(contentView: TextView, attachment: RoomNoticeAttachment, s: String) {
        // The whole line is a single yellow span. The click passes the attachment's uid string
        // under the same non-empty check as car messages.
        val builder = SpanBuilder(contentView).appendSpan(s, ForegroundColorSpan(Color.YELLOW))
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var uid = attachment.uid
                if (!TextUtils.isEmpty(uid?.toString())) {
                    listener.invoke(attachment.uid?.toString()!!)
                }
            }
        })
        contentView.text = builder.build()
    }


    private fun applyItemStyle(v: View?) {
        // Padding is set after the background because setting a background drawable that has its
        // own padding replaces the view's padding.
        v?.setBackgroundResource(R.drawable.bg_room_screen_item)
        v?.setPadding(paddingH, paddingV, paddingH, paddingV)
    }

    fun clearMessages() {
        if (messages.size > 0) {
            messages.clear()
        }
        // notifyDataSetChanged runs even when the list was already empty.
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list with messages and redraws it.
     */
    fun setMessages(messages: List<ChatRoomMessage>) {
        // The list is cleared before copying, so the argument must not be this adapter's own
        // backing list, or the result is empty.
        this.messages.clear()
        this.messages.addAll(messages)
        notifyDataSetChanged()
    }

    /**
     * Wraps one SpannableStringBuilder. Each append adds text at the end, attaches its span to
     * exactly that new range, and returns this for chaining. textView is handed to AsyncImageSpan
     * so that images can load into it.
     */
    private class SpanBuilder(private val textView: TextView) {
        private val builder: SpannableStringBuilder = SpannableStringBuilder()

        fun append(text: CharSequence): SpanBuilder {
            if (TextUtils.isEmpty(text)) {
                return this;
            }
            builder.append(text)
            return this
        }

        fun appendImage(url: String?, width: Int, height: Int, padding: Int = 0): SpanBuilder {
            // A null or empty url adds nothing. Otherwise a single '-' character carries the
            // AsyncImageSpan, which starts from a transparent placeholder at the given size and
            // padding.
            if (TextUtils.isEmpty(url)) {
                return this
            }
            val start = builder.length
            builder.append("-")
            val placeholder = ColorDrawable(Color.TRANSPARENT)
            val imageSpan = AsyncImageSpan(placeholder, textView, url!!, width, height, padding)
            // INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins the span, while
            // text appended after it does not.
            builder.setSpan(imageSpan, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return this
        }

        fun appendSpan(text: CharSequence, span: Any): SpanBuilder {
            val start = builder.length
            builder.append(text)
            builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return this
        }

        /**
         * Applies every given span to the same range of text.
         */
        fun appendSpans(text: CharSequence, vararg span: Any): SpanBuilder {
            val start = builder.length
            builder.append(text)
            for (sp: Any in span) {
                builder.setSpan(sp, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            return this
        }

        fun build(): SpannableStringBuilder {
            // Returns the live builder, not a copy, so any later append would change text already
            // handed out.
            return builder
        }
    }


    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The single content TextView that every binder writes to.
         */
        val textView: TextView = itemView.findViewById(R.id.tv_content);
    }
}
