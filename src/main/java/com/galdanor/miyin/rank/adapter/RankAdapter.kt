/*
 * Lists rank rows in a RecyclerView. getItemViewType gives each position a view type,
 * createItemViewHolder turns that type into a holder, and bindItemViewHolder feeds the holder from
 * the item at the same position. glide, dataType and spanCount are only passed through to the row
 * holders.
 */
package com.galdanor.miyin.rank.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.DisplayUtils
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.activity.vo.RankItem
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.galdanor.miyin.rank.view.RoomRankHolder
import com.galdanor.miyin.rank.view.UserRankHolder

class RankAdapter(private val glide: RequestManager, private val dataType: Int, private val spanCount: Int)
    : BaseRecyclerAdapter<RankItem, BaseViewHolder2<RankItem>>() {

    /**
     * 5dp converted to pixels once, using UtilsCore's context, and used as the spacer row's
     * height.
     */
    private val spaceHeight = DisplayUtils.dp2px(UtilsCore.get().context, 5f)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<RankItem> = createItemViewHolder(parent, viewType)

    // Row 0 is a spacer, row 1 holds the top ranks, the rest are plain rank rows
    override fun getItemViewType(position: Int): Int {
        if (position == 1)
            return RankItem.topRankType
        else if (position == 0)
            return RankItem.defaultType
        else
            return RankItem.normalRankType
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<RankItem>, position: Int) = bindItemViewHolder(holder, position)

    /**
     * Position 0 becomes a spacer, position 1 a UserRankHolder and every later position a
     * RoomRankHolder; any other view type throws.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<RankItem> = when (viewType) {
        RankItem.topRankType -> UserRankHolder.create(parent, glide, dataType, spanCount)
        RankItem.normalRankType -> RoomRankHolder.create(parent, glide, dataType, spanCount)
        RankItem.defaultType -> SpaceViewHolder.FACTORY.createHolder(parent, spaceHeight)
        else -> throw RuntimeException("")
    }

    /**
     * The top row gets only the item's topRanks list, while later rows get the whole item. A null
     * item passes null on, and spacer holders are not bound at all.
     */
    fun bindItemViewHolder(holder: BaseViewHolder2<in RankItem>, position: Int) {
        when (holder) {
            is UserRankHolder -> holder.bindList(getItem(position)?.topRanks, position, itemCount)
            is RoomRankHolder -> holder.bindData(getItem(position), position, itemCount)
        }
    }

}
