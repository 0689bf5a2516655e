/*
 * Runs the gift panel of a voice room. The recipients appear in a horizontal avatar strip built
 * from the cached mic queue and room. The gifts appear in a four-column grid fed by the view
 * model's gift list, and the wallet's gold is shown beside them. The grid's callback keeps the
 * picked gift in selectedGift, while the picked recipients are read from the avatar adapter only
 * when send is tapped, so both choices meet in sendGift. The gift list and the wallet are
 * requested again each time the dialog is created.
 */
package com.galdanor.miyin.room.dialog

import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog
import com.galdanor.miyin.room.adapter.AvatarAdapter
import com.galdanor.miyin.room.adapter.GiftPanelAdapter
import kotlinx.android.synthetic.main.dialog_room_gift.*

/**
 * 语音房礼物面板
 *
 * The recipients are the room owner and the members on the mic (the current user left out); a
 * non-zero dataId is the uid picked before the panel opened. One recipient goes through
 * gift/send/one, several through gift/send/multi (GiftViewModel.sendGift decides by the uid list).
 * The panel's fragment is dismissed once a gift is sent, so the room shows the gift's animation.
 */
class GiftBottomSheetDialog(context: Context,
                            private val giftViewModel: GiftViewModel,
                            private val userViewModel: UserViewModel,
                            private val dataId: Long,
                            private val fragment: BottomSheetDialogFragment) : BaseBottomSheetDialog(context) {

    // Kept so sendGift can read the selected uids; it is null until onCreate has run.
    private var avatarAdapter: AvatarAdapter? = null
    private var selectedGift: GiftVo? = null

    init {
        // Set in the constructor so the synthetic view lookups in onCreate already find the
        // layout's views.
        setContentView(R.layout.dialog_room_gift)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rv_gift_avatar.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = AvatarAdapter(RoomInfoCache.INSTANCE.micQueue, RoomInfoCache.INSTANCE.room, rv_gift_avatar)
        rv_gift_avatar.adapter = adapter
        avatarAdapter = adapter
        // Zero means no recipient was chosen in advance, so no avatar is preselected.
        if (dataId != 0L) {
            adapter.selectByUid(dataId)
        }
        tv_gift_select_all.setOnClickListener {
            // The button's own selected state is the toggle: the first tap selects every avatar,
            // the next tap clears them all.
            it.isSelected = !it.isSelected
            adapter.selectAll(it.isSelected)
        }

        rv_gift_list.layoutManager = GridLayoutManager(context, SPAN_COUNT)
        giftViewModel.giftList.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            // The selected flag lives on the gift objects, so a gift picked earlier stays picked.
            selectedGift = it.firstOrNull { gift -> gift.selected }
            // A new adapter is built for every emission of the list, and its callback is the only
            // other place that sets selectedGift.
            rv_gift_list.adapter = GiftPanelAdapter(context, it, { gift -> selectedGift = gift }, rv_gift_list)
        })
        giftViewModel.refreshGiftList()

        userViewModel.getWallet().observe(this, Observer {
            // A null wallet or a null gold count shows 0.
            tv_gift_gold.text = (it?.goldNum ?: 0L).toString()
        })
        userViewModel.refreshWallet()

        btn_gift_send.setOnClickListener { sendGift() }
    }

    private fun sendGift() {
        val gift = selectedGift
        // selectedGift is null when no gift in the latest list is flagged selected and none has
        // been tapped since.
        if (gift == null) {
            ToastUtils.showWarning(context.getString(R.string.gift_choose_gift))
            return
        }
        // AvatarAdapter joins the uids with ", "; the send endpoints take them as "1,2,3".
        val targetUids = avatarAdapter?.getSelectedAccounts()?.replace(" ", "")
        // Null when the avatar adapter is not set yet, and empty when no avatar is selected; for
        // example "12, 34" arrives here as "12,34".
        if (targetUids.isNullOrEmpty()) {
            ToastUtils.showWarning(context.getString(R.string.gift_choose_target))
            return
        }
        giftViewModel.sendGift(targetUids, RoomInfoCache.INSTANCE.room?.uid, gift, 1)
        // The fragment is dismissed straight after the request is made, without waiting for its
        // result.
        fragment.dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Number of gifts per row of the grid.
         */
        private const val SPAN_COUNT = 4
    }
}
