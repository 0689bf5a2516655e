/*
 * Lists users with an avatar, nickname, member id and a button, in either fan or follow mode.
 * ManagerAdapter builds ManagerViewHolder rows through the holder's companion create and binds
 * each User. Tapping a row logs a Baidu statistics event and opens that user's room through
 * Router. Tapping the button passes the user to the ResultCallback set by setOnItemClickListener.
 * The row click reads its user back from itemView.tag, so bind must run before a row can act on a
 * tap.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.baidu.mobstat.StatService
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.user.vo.User
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.galdanor.miyin.room.listener.ResultCallback
import com.galdanor.miyin.user.getMemberId

class ManagerAdapter(private val glide: RequestManager, private val showFans: Boolean) : BaseRecyclerAdapter<User, BaseViewHolder2<User>>() {

    /**
     * Null until setOnItemClickListener is called; button taps before then do nothing.
     */
    private var resultCallback: ResultCallback<User>? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder2<User> {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<User>?, position: Int) {
        bindHolder(holder, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder2<User> {
        return ManagerViewHolder.create(parent, glide, showFans)
    }


    fun bindHolder(holder: BaseViewHolder2<User>?, position: Int) {
        if (holder is ManagerViewHolder) {
            // The user is captured at bind time, so a button tap reports the item that was bound
            // to that row.
            val user = getItem(position)
            holder.bind(user, position, itemCount)

            holder.removeButton.setOnClickListener {
                resultCallback?.onResult(user)
            }
        }
    }

    fun setOnItemClickListener(listener: ResultCallback<User>) {
        resultCallback = listener
    }

    /**
     * fanMode only picks the statistics event id; the layout and binding are the same in both
     * modes.
     */
    class ManagerViewHolder(private val view: View, private val glide: RequestManager, private val fanMode: Boolean)
        : BaseViewHolder2<User>(view) {

        private val avatarView = itemView.findViewById<AppCompatImageView>(R.id.iv_avatar)
        private val nickView = itemView.findViewById<TextView>(R.id.tv_nick)
        val removeButton = itemView.findViewById<Button>(R.id.btn_remove)
        private val userIdView = itemView.findViewById<TextView>(R.id.tv_user_id)
        private val lineView = itemView.findViewById<View>(R.id.user_view_line)

        init {
            // Set once per holder; taps on a row whose tag is not a User, such as one bound with
            // null, are ignored.
            itemView.setOnClickListener {
                (it.tag as? User)?.let { user ->
                    val map = HashMap<String, String>(1)
                    map["uid"] = user.uid.toString()
                    //百度统计
                    val eventId = if (fanMode) "page_fan_item" else "attention_item"
                    StatService.onEvent(it.context, eventId, eventId, 1, map)


                    val navigator = Router.Companion
                    navigator.openRoom(it.context, user.uid)
                }
            }

            // The button label is fixed here to the enter room string, whatever the adapter wires
            // its click to.
            removeButton.text = view.context.getString(R.string.enter_room)
        }

        companion object {
            fun create(parent: ViewGroup?, glide: RequestManager, fanMode: Boolean): ManagerViewHolder {
                val view = LayoutInflater.from(parent?.context)
                        .inflate(R.layout.item_room_manager, parent, false)

                return ManagerViewHolder(view, glide, fanMode)
            }
        }

        override fun bind(item: User?, position: Int, totalCount: Int) {
            super.bind(item, position, totalCount)
            // Stored even when item is null, which clears the user that the row click would act
            // on.
            itemView.tag = item
            item?.let {
                if (TextUtils.isEmpty(it.avatar)) {
                    avatarView.setImageResource(R.drawable.ic_default_img)
                } else {
                    glide.load(it.avatar)
                            .placeholder(R.drawable.ic_default_img)
                            .error(R.drawable.ic_default_img)
                            .transform(CircleCrop())
                            .into(avatarView)
                }
                nickView.text = it.nick
                // The member id is converted to Long for the room_id format; a null id stays null
                // through the safe call.
                userIdView.text = view.context.getString(R.string.room_id, it.getMemberId()?.toLong())
                // Hides the divider on the final row, e.g. with 5 users only position 4 loses it.
                lineView.visibility = if (position == totalCount - 1) View.GONE else View.VISIBLE
            }
        }
    }
}
