/*
 * Displays one ordinary ranking row built from a RankItem's normalRank: avatar, nickname, id line,
 * contribution amount and a zero-padded rank number, with a divider between rows. create inflates
 * the row layout and builds the holder. bindData fills the views and stores the item as the root
 * view's tag. The click listener set up in init reads that tag back, logs a "page_rank_item"
 * statistics event with page, pageType and uid, and opens the user's detail page. Every avatar
 * load goes through the RequestManager passed in.
 */
package com.galdanor.miyin.rank.view

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.baidu.mobstat.StatService
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.activity.vo.RankItem
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseViewHolder2

class RoomRankHolder(view: View, private val glide: RequestManager, private val page: Int, private val pageType: Int) : BaseViewHolder2<RankItem>(view) {
    private val rootView: View
    private val lineView: View
    private val avatarImage: ImageView
    private val nickText: TextView
    private val idText: TextView
    private val contributeText: TextView
    private val positionText: TextView

    init {
        rootView = view
        lineView = rootView.findViewById(R.id.rank_view_line)
        avatarImage = rootView.findViewById<View>(R.id.iv_rank_avatar) as ImageView
        nickText = rootView.findViewById<View>(R.id.tv_rank_nick) as TextView
        idText = rootView.findViewById<View>(R.id.tv_rank_id) as TextView
        contributeText = rootView.findViewById<View>(R.id.tv_rank_contribute) as TextView
        positionText = rootView.findViewById<View>(R.id.tv_rank_position) as TextView
        // The listener is attached once but reads the RankItem from the view tag, so it acts on
        // whatever bindData stored last. Before any bind the tag is not a RankItem and a click
        // does nothing. A missing uid is logged as an empty string and passed on as null.
        rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val tag = view?.tag
                if (tag is RankItem) {
                    val params = HashMap<String, String>()
                    params.put("pageType", pageType.toString())
                    params.put("page", page.toString())
                    params.put("uid", tag.normalRank?.uid?.toString()?:"")
                    StatService.onEvent(rootView.context, "page_rank_item", "page_rank_item", 1, params)
                    Router.openUserDetail(rootView.context, tag.normalRank?.uid)
                }
            }
        })
    }

    @SuppressLint("StringFormatInvalid")
    fun bindData(item: RankItem?, position: Int, count: Int) {
        // When the item or its normalRank is null, the method returns before touching any view or
        // the tag.
        val vo = item?.normalRank?:return
        // Hides the divider only on the last row; with count 5, that is the row at position 4.
        lineView.visibility = if (position == count - 1) View.GONE else View.VISIBLE
        rootView.tag = item
        loadAvatar(avatarImage, vo.avatar.orEmpty())
        nickText.text = vo.nick
        idText.text = rootView.context?.resources?.getString(R.string.miyin_id, vo.memberId)
        contributeText.text = formatContribute(vo.totalNum)
        // The shown rank is the position plus two, so position 0 shows "02" and position 9 shows
        // "11".
        positionText.text = formatPosition(position + 2)
    }

    private fun formatPosition(index: Int): String {
        // Pads single digits with a leading zero: 7 becomes "07", and 12 stays "12".
        return if (index < 10) "0$index" else "$index"
    }

    /**
     * Below 9999 the raw Double goes into rank_contribute_less, so 250.0 shows as "250.0". From
     * 9999 up it is divided by 10000 and formatted to one decimal in the default locale for
     * rank_contribute, so 12345.0 gives "1.2". Null shows as "0".
     */
    private fun formatContribute(totalNum: Double?): String? {
        return when {
            totalNum == null -> rootView.context?.resources?.getString(R.string.rank_contribute_less, "0")
            totalNum < 9999 -> rootView.context?.resources?.getString(R.string.rank_contribute_less, "${totalNum}")
            else -> rootView.context?.resources?.getString(R.string.rank_contribute, String.format("%.1f", totalNum / 10000))
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun loadAvatar(imageView: ImageView, imageUrl: String) {
        // Clearing first cancels any pending Glide load for this view, so an older request on a
        // recycled view cannot replace the default image.
        if (TextUtils.isEmpty(imageUrl)) {
            glide.clear(imageView)
            imageView.setImageResource(R.drawable.ic_default_img)
        } else {
            // Requests a URL from ImageLoader2 sized to 40dp square in pixels and crops the result
            // to a circle. The default image shows while loading and on error.
            glide.load(ImageLoader2.resizeUrl(imageUrl, DisplayUtils.dp2px(imageView.context, 40f), DisplayUtils.dp2px(imageView.context, 40f)))
                    .error(R.drawable.ic_default_img)
                    .placeholder(R.drawable.ic_default_img)
                    .transform(CircleCrop())
                    .into(imageView)
        }
    }

    companion object {
        /**
         * Inflates without attaching to parent, so the list adds the view itself.
         */
        fun create(parent: ViewGroup?, glide: RequestManager, page: Int, pageType: Int): RoomRankHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.item_rank_normal, parent, false)
            return RoomRankHolder(view, glide, page, pageType)
        }
    }
}
