/*
 * Feeds one adapter of IMMessages from three sources: the history query made in onCreate, which is
 * inserted at the top; the receive observer registered in onCreate and removed in onDestroy; and
 * each text sent here, appended once the SDK reports success. isShown filters history and incoming
 * messages alike. The unread count is cleared on open and again whenever an incoming message is
 * shown.
 */
package com.galdanor.miyin.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder
import com.netease.nim.uikit.impl.cache.NimUserInfoCache
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import kotlinx.android.synthetic.main.activity_msg_detail.*

/**
 * 单聊页面：和一个IM帐号互发文字消息
 *
 * Shows the session's text messages, those already in it and those sent and received while the
 * page is open (newest at the bottom; custom ones, such as the service's, in the item view
 * registered for them) and marks the session read, so the messages tab drops its unread count.
 */
class MsgDetailActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ACCOUNT = "account"
        /**
         * The history query fetches at most this many messages.
         */
        private const val HISTORY_LIMIT = 100

        fun start(context: Context, account: String) {
            val intent = Intent(context, MsgDetailActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT, account)
            context.startActivity(intent)
        }
    }

    // The peer's IM account, empty when the extra is missing; it keys every query, send and filter
    // below.
    private var account: String = ""
    private val adapter = MsgAdapter()

    /** Only the text messages of this session are shown; each one read here clears the unread count. */
    private val receiveObserver = Observer<List<IMMessage>> { messages ->
        val mine = messages?.filter {
            // Example: a text from another session, or an image from this session, is dropped,
            // because both the session and isShown must match.
            it.sessionType == SessionTypeEnum.P2P && it.sessionId == account && isShown(it)
        }
        // A batch with nothing for this session changes nothing and leaves the unread count alone.
        if (mine != null && mine.isNotEmpty()) {
            adapter.addMessages(mine)
            scrollToLast()
            // The page is open, so whatever arrives here counts as read at once.
            clearUnread()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_msg_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = intent.getStringExtra(EXTRA_ACCOUNT) ?: ""

        iv_nav_back.setOnClickListener { finish() }
        showTitle()

        rv_msg_detail.layoutManager = LinearLayoutManager(this)
        rv_msg_detail.adapter = adapter

        btn_msg_detail_send.setOnClickListener { sendText() }
        // Returning true consumes the send action, so the keyboard's send key acts like the
        // button; other actions fall through.
        et_msg_detail_input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendText()
                true
            } else false
        }

        // Registered before the history query. A message that arrives before the history answer is
        // appended, and the history is then inserted above it, which keeps the list oldest first.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(receiveObserver, true)
        loadHistory()
        clearUnread()
    }

    /** The messages already in the session, oldest first, before those received since the page opened. */
    private fun loadHistory() {
        // An empty message stamped with the current time is the anchor, so QUERY_OLD returns the
        // latest messages before this moment.
        val anchor = MessageBuilder.createEmptyMessage(account, SessionTypeEnum.P2P, System.currentTimeMillis())
        NIMClient.getService(MsgService::class.java).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, HISTORY_LIMIT, true)
                .setCallback(object : RequestCallbackWrapper<List<IMMessage>>() {
                    override fun onResult(code: Int, result: List<IMMessage>?, exception: Throwable?) {
                        // 200 is the SDK's success code; on any failure the list holds only live
                        // messages.
                        if (code == 200 && result != null && !isFinishing) {
                            // Inserted at position 0, ahead of anything received or sent in the
                            // meantime.
                            adapter.addMessages(result.filter { isShown(it) }, 0)
                            scrollToLast()
                        }
                    }
                })
    }

    override fun onDestroy() {
        // Unregisters the same observer instance that was registered.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(receiveObserver, false)
        super.onDestroy()
    }

    /** The contact's IM name, fetched when it is not cached yet; the account until then. */
    private fun showTitle() {
        // The raw account stays as the title until a name is known, and also if that name turns
        // out empty.
        tv_center_title.text = account
        val info = NimUserInfoCache.getInstance().getUserInfo(account)
        if (info != null) {
            showName(info)
        } else {
            NimUserInfoCache.getInstance().getUserInfoFromRemote(account, object : RequestCallbackWrapper<NimUserInfo>() {
                override fun onResult(code: Int, result: NimUserInfo?, exception: Throwable?) {
                    // The remote answer can arrive after the page is finishing; isFinishing skips
                    // the UI update then.
                    if (code == 200 && result != null && !isFinishing) {
                        showName(result)
                    }
                }
            })
        }
    }

    private fun showName(info: NimUserInfo) {
        if (!TextUtils.isEmpty(info.name)) {
            tv_center_title.text = info.name
        }
    }

    private fun sendText() {
        // Trimmed, so input of only spaces counts as empty and only shows a toast.
        val text = et_msg_detail_input.text.toString().trim()
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast(getString(R.string.chat_msg_empty))
            return
        }
        val message = MessageBuilder.createTextMessage(account, SessionTypeEnum.P2P, text)
        // false marks this as a first send, not a resend.
        NIMClient.getService(MsgService::class.java).sendMessage(message, false)
                .setCallback(object : RequestCallback<Void> {
                    override fun onSuccess(result: Void?) {
                        if (isFinishing) return
                        et_msg_detail_input.setText("")
                        // Appended only on success, so after a failed send the text stays in the
                        // input and nothing is added to the list.
                        adapter.addMessages(listOf(message))
                        scrollToLast()
                    }

                    override fun onFailed(code: Int) {
                        ToastUtils.showError(getString(R.string.net_fail_toast))
                    }

                    override fun onException(exception: Throwable?) {
                        ToastUtils.showError(getString(R.string.net_fail_toast))
                    }
                })
    }

    private fun clearUnread() {
        // Clears the count of this P2P session only.
        NIMClient.getService(MsgService::class.java).clearUnreadCount(account, SessionTypeEnum.P2P)
    }

    private fun scrollToLast() {
        // Guards the empty list, where the last position would be -1.
        if (adapter.itemCount > 0) {
            rv_msg_detail.scrollToPosition(adapter.itemCount - 1)
        }
    }

    // Anything that is neither plain text nor a custom message with a registered view, such as an
    // image, is left out of the list.
    private fun isShown(message: IMMessage): Boolean = message.msgType == MsgTypeEnum.text || isCustomShown(message)

    /** A custom message with an item view registered for its attachment (NimUIKit.registerMsgItemViewHolder in MiYinApp). */
    private fun isCustomShown(message: IMMessage): Boolean =
            message.msgType == MsgTypeEnum.custom && NimUIKit.createMsgViewHolder(message.attachment, adapter) != null

    /**
     * Text bubbles: received ones on the left, the ones this account sent on the right; custom
     * messages (e.g. the service's) in the item view registered for their attachment.
     */
    private inner class MsgAdapter : BaseMultiItemFetchLoadAdapter<IMMessage, BaseViewHolder>(ArrayList()) {

        /**
         * Appends by default, and start 0 prepends, as the history does. Example: with 3 items,
         * adding 2 inserts them at 3 and notifies positions 3 and 4.
         */
        fun addMessages(list: List<IMMessage>, start: Int = data.size) {
            data.addAll(start, list)
            notifyItemRangeInserted(start, list.size)
        }

        /**
         * 1 marks custom messages and 0 marks text; onCreateViewHolder chooses the holder by this
         * value.
         */
        override fun getItemViewType(position: Int): Int = if (getItem(position).msgType == MsgTypeEnum.custom) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // A custom message gets an empty full-width frame, which is filled at bind time.
            return if (viewType == 1) CustomHolder(FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) else MsgHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_msg_detail, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val message = getItem(position)
            if (holder is CustomHolder) {
                // A recycled frame still holds the previous message's view, so it is cleared
                // first.
                holder.container.removeAllViews()
                // A new UIKit holder is made on every bind; if none is registered, the frame stays
                // empty.
                val item = NimUIKit.createMsgViewHolder(message.attachment, this) ?: return
                holder.container.addView(item.createView(holder.container))
                item.bind(message)
                return
            }
            holder as MsgHolder
            // Any message not from the peer counts as sent by this account and goes on the right.
            val sent = message.fromAccount != account
            holder.content.text = message.content
            (holder.content.layoutParams as FrameLayout.LayoutParams).gravity = if (sent) Gravity.END else Gravity.START
            holder.content.setBackgroundResource(if (sent) R.drawable.bg_small_btn else R.drawable.bg_card)
            // Example: a message from the peer gets START gravity, the bg_card background and the
            // text_dark color.
            holder.content.setTextColor(resources.getColor(if (sent) R.color.text_light else R.color.text_dark))
        }
    }

    private class MsgHolder(view: View) : BaseViewHolder(view) {
        val content: TextView = view.findViewById(R.id.tv_msg_detail_content)
    }

    private class CustomHolder(val container: FrameLayout) : BaseViewHolder(container)
}
