/*
 * Shows the room's chat messages in a RecyclerView that fills this FrameLayout. On construction,
 * the list is seeded from the shared RoomMessageCache and scrolled to its end. After that,
 * addMessage appends single messages, and the view keeps its own messages list alongside the
 * adapter's copy. A scroll listener keeps autoScroll false while the user has dragged away from
 * the bottom, and true once the list settles on the last item. That flag goes with each new batch
 * to the adapter. Clicks on a message are forwarded as a url string to the registered listener.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.room.source.local.RoomMessageCache
import com.galdanor.miyin.R
import com.galdanor.miyin.room.adapter.ChatMessageAdapter
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage

class RoomScreenView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerManager: LinearLayoutManager
    private lateinit var adapter: ChatMessageAdapter
    private var clickListener: OnScreenClickListener? = null
    /**
     * Shared singleton cache that is read once at construction to seed the list.
     */
    private val messageCache = RoomMessageCache.INSTANCE
    /**
     * Local record of the shown messages. The adapter always receives copies made with
     * toMutableList, never this list itself.
     */
    private val messages = ArrayList<ChatRoomMessage>()
    private var autoScroll = true

    init {
        init()
    }

    /**
     * Runs from the init block. View type 0 keeps up to 20 recycled holders.
     */
    fun init() {

        recyclerManager = LinearLayoutManager(context)
        val recyclerParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        recyclerView = RecyclerView(context)
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 20)
        recyclerView.layoutParams = recyclerParams
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.isHorizontalScrollBarEnabled = false
        addView(recyclerView)
        recyclerView.layoutManager = recyclerManager
        recyclerView.addItemDecoration(DividerDecoration(context, recyclerManager.orientation, 3, R.color.transparent))

        // Reads clickListener at click time, so a listener set after construction still receives
        // clicks, and a click before one is set is dropped.
        val action: (String) -> Unit = {
            clickListener?.onClick(it)
        }
        // Example: with 50 cached messages, the adapter gets a copy of all 50 and the list scrolls
        // to position 49.
        if (!CollectionUtils.isEmpty(messageCache.messages.toMutableList())) {
            messages.addAll(messageCache.messages)
            adapter = ChatMessageAdapter(messages.toMutableList(), recyclerView, action)
            recyclerView.scrollToPosition(messageCache.messages.size - 1)
        } else {
            adapter = ChatMessageAdapter(parent = recyclerView, listener = action)
        }
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // Any user drag stops following new messages.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        autoScroll = false
                    }

                    // Following resumes only if the list stops with the last item fully visible.
                    // Example: with 30 items, stopping at position 29 sets the flag, while
                    // stopping at 27 leaves it false.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val manager = recyclerManager
                        val position = manager.findLastCompletelyVisibleItemPosition()
                        if (position == adapter.itemCount - 1) {
                            autoScroll = true
                        }
                    }
                }
            }
        })
    }

    fun setOnScreenClickListener(listener: OnScreenClickListener) {
        clickListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Null messages are ignored, and a single message is appended as a one-item batch.
     */
    fun addMessage(message: ChatRoomMessage?) {
        if (message == null) {
            return
        }
        val list = ArrayList<ChatRoomMessage>()
        list.add(message)
        appendMessages(list)
    }

    fun clear() {
        // Only the adapter is emptied, and the messages list keeps its entries.
        adapter.clearMessages()
    }

    private fun appendMessages(message: List<ChatRoomMessage>) {
        if (CollectionUtils.isEmpty(message)) {
            return
        }
        // While no message is recorded locally, the adapter is handed an empty copy before the
        // first batch.
        if (messages.size == 0) {
            adapter.setMessages(messages.toMutableList())
        }
        // The local list grows by the whole batch, but the adapter receives only the new messages.
        messages.addAll(message)
        refreshMessages(message)
    }

    private fun refreshMessages(message: List<ChatRoomMessage>) {
        val position = recyclerManager.findLastCompletelyVisibleItemPosition()
        // -1 means no item is fully visible yet, e.g. before the first layout, so the new batch is
        // appended and the list jumped to the end.
        if (position != -1) {
            // The current autoScroll state is passed along with the batch.
            adapter.addMessages(message.toMutableList(), autoScroll)
        } else {
            adapter.addMessages(message.toMutableList(), false)
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Receives the url string that a clicked message produces.
     */
    interface OnScreenClickListener {
        fun onClick(url: String)
    }
}
