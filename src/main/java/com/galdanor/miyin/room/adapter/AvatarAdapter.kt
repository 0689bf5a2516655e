/*
 * Shows the room owner and the mic-queue members as selectable round avatars in a RecyclerView.
 * The init block snapshots the owner and every SparseArray entry into items once, drops the
 * current user and moves empty seats to the end. Binding and the selection helpers then read only
 * that list. Selection lives in each item's selected flag; selectAll and selectByUid also repaint
 * the attached rows directly through parent instead of notifying the adapter, and callers read the
 * result through getSelectedCount and getSelectedAccounts.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galdanor.lib_business.room.vo.RoomMicInfo
import com.galdanor.lib_business.room.vo.RoomQueueInfo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

/**
 * 麦位头像适配器
 */
class AvatarAdapter(
    private val info: SparseArray<RoomQueueInfo>,
    private val owner: RoomVo?,
    private val parent: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filled by buildItems and reassigned there when the current user is filtered out, hence var.
     */
    private var items: MutableList<RoomQueueInfo> = mutableListOf()

    init {
        // Runs once here, so later changes to info or owner are not reflected in items.
        buildItems()
    }


    /**
     * --------------------------------------------------------------------------------
     * > 主方法
     * --------------------------------------------------------------------------------**/

    override fun onCreateViewHolder(contentView: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets the same item_avatar holder.
        return inflateViewHolder(contentView, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because inflateViewHolder always returns this class's ViewHolder, while
        // the adapter is typed on the base class.
        this.bindItem(holder as ViewHolder?, position)
    }

    /**
     * 绑定数据
     */
    fun bindItem(holder: ViewHolder?, position: Int) {
        if (holder == null) return
        val info = items[position]
        // Kept on the holder so selectAll and selectByUid can tell an empty seat from an occupied
        // one among the attached rows.
        holder.member = info.mChatRoomMember
        // 加载头像
        MiYinGlide.with(holder.avatarView)
            .load(info.mChatRoomMember?.avatar)
            .error(R.drawable.ic_default_img)
            .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
            .into(holder.avatarView)

        // 设置标号
        val index = info.mRoomMicInfo.position
        // The owner row (position -1, set in createQueueInfo) shows "主". Mic positions are
        // zero-based, so position 0 shows "1".
        holder.numberView.text = if (index == -1) "主" else (index + 1).toString()
        holder.numberView.isSelected = info.selected
        holder.numberView.setBackgroundResource(
            if (index == -1) R.drawable.selector_mic_num_owner else R.drawable.selector_mic_num_normal
        )
        // Empty seats hide their number but keep their slot in the list.
        holder.numberView.visibility = if (info.mChatRoomMember == null) View.INVISIBLE else View.VISIBLE

        // 使用不同的绘制
        holder.outlineView.setBackgroundResource(
            if (index == -1) R.drawable.selector_avatar_owner_outline else R.drawable.selector_avatar_normal_outline
        )
        holder.outlineView.isSelected = info.selected

        // 添加点击事件
        holder.itemView.setOnClickListener {
            // 如果当前用户为空
            if (info.mChatRoomMember == null) {
                // Tapping an empty seat hides its number and outline and never changes its
                // selection.
                holder.numberView.visibility = View.INVISIBLE
                holder.outlineView.visibility = View.INVISIBLE
                return@setOnClickListener
            }
            // 设置选中/未选中
            info.selected = !info.selected
            // The flag is stored on the item, so the choice survives recycling and is reapplied at
            // the next bind.
            holder.numberView.isSelected = info.selected
            holder.outlineView.isSelected = info.selected
        }
    }


    /**
     * --------------------------------------------------------------------------------
     * > 辅助方法
     * --------------------------------------------------------------------------------**/

    /**
     * 获取选中的人数
     */
    fun getSelectedCount() = items.filter { it.mChatRoomMember != null && it.selected }.size

    /**
     * 获取选中用户的id
     */
    fun getSelectedAccounts(): String {
        // Joins the selected accounts with Kotlin's default ", " separator, e.g. "101, 205", and
        // returns an empty string when nothing is selected. The !! holds because the filter has
        // already dropped null members.
        return items
                .filter { it.mChatRoomMember != null && it.selected }
                .joinToString { it.mChatRoomMember!!.account }
    }

    /**
     * 全部选中/取消选中
     */
    fun selectAll(selected: Boolean) {
        // Empty seats are skipped, so they stay unselected even after selecting all.
        items.filter { it.mChatRoomMember != null }.forEach { it.selected = selected }
        // Only rows attached to parent are repainted. Detached rows pick up the flag from items
        // when they are bound again.
        for (index in 0 until parent.childCount) {
            // 获取子View的ViewHolder
            val holder = parent.getChildViewHolder(parent.getChildAt(index)) as ViewHolder
            if (holder.member != null) {
                holder.numberView.isSelected = selected
                holder.outlineView.isSelected = selected
            }
        }
    }

    /**
     * 根据 uid 选中对应的用户
     *
     * @param uid 用户的uid
     */
    fun selectByUid(uid: Long) {
        // Selection here only adds: the matching account is turned on and every other item keeps
        // its state, so repeated calls accumulate. The uid is compared as its decimal string
        // against account.
        items.filter { it.mChatRoomMember != null }.forEach { it.selected = it.mChatRoomMember?.account == "$uid" || it.selected }
        for (index in 0 until parent.childCount) {
            // 获取子View的ViewHolder
            val holder = parent.getChildViewHolder(parent.getChildAt(index)) as ViewHolder
            // Only the matching visible row is repainted, since other rows already show their own
            // state.
            if (holder.member != null && holder.member?.account == "$uid") {
                holder.numberView.isSelected = true
                holder.outlineView.isSelected = true
            }
        }
    }


    /**
     * --------------------------------------------------------------------------------
     * > 内部结构
     * --------------------------------------------------------------------------------**/
    fun inflateViewHolder(contentView: ViewGroup?, viewType: Int): ViewHolder {
        // contentView must be non-null. Inflating with attachToRoot false leaves attaching the
        // view to RecyclerView.
        val view = LayoutInflater.from(contentView!!.context).inflate(R.layout.item_avatar, contentView, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Written in bindItem; null marks a holder that shows an empty seat.
         */
        var member: ChatRoomMember? = null
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        val outlineView: ImageView = itemView.findViewById(R.id.iv_out_line)
        val numberView: TextView = itemView.findViewById(R.id.tv_mic_number)
    }

    /**
     * Counts the snapshot, which excludes the current user.
     */
    override fun getItemCount(): Int = items.size


    /**
     * --------------------------------------------------------------------------------
     * > 初始化方法
     * --------------------------------------------------------------------------------**/

    /**
     * 构建 item 的集合
     */
    private fun buildItems() {
        // Guards against a second call appending duplicates. The resulting order is the owner
        // first, then the queue entries in ascending SparseArray key order. Each entry is wrapped
        // in a new RoomQueueInfo that carries over its selected value. The current user is then
        // removed wherever they sit, including the owner slot. A stable sort on "member is null"
        // (false before true) moves empty seats last, so [owner, empty, A] becomes [owner, A,
        // empty].
        if (items.size > 0) return
        // 添加主播
        if (owner != null) items.add(createQueueInfo(owner))
        // 添加麦位成员
        for (index in 0 until info.size()) items.add(copyQueueInfo(info.valueAt(index)))
        // 去掉自己
        items = items.filter { it.mChatRoomMember?.account != UserInfoCache.instance.currentUid.toString() }.toMutableList()
        // 重新排列 item，空麦位排在后面
        if (items.size > 1) items.sortWith(Comparator { o, o1 -> compareValues(o.mChatRoomMember == null, o1.mChatRoomMember == null) })
    }

    /**
     * 根据主播信息创建 RoomQueueInfo
     */
    private fun createQueueInfo(vo: RoomVo): RoomQueueInfo {
        // Builds a member from RoomVo so the owner can be shown and selected like a queue member.
        // Mic position -1 marks the owner row for bindItem.
        val member = ChatRoomMember()
        member.account = "${vo.uid}"
        member.avatar = vo.avatar
        return RoomQueueInfo(
            mRoomMicInfo = RoomMicInfo(-1),
            mChatRoomMember = member,
            gender = vo.gender
        )
    }

    /**
     * 拷贝 RoomQueueInfo
     *
     * @param info 原始队列数据
     */
    private fun copyQueueInfo(info: RoomQueueInfo) =
        RoomQueueInfo(info.mRoomMicInfo, info.mChatRoomMember, info.gender, info.selected)

}
