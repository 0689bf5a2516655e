/*
 * Shows the top three ranking entries in one list item. Each entry has its own slot with avatar,
 * nickname, id and a contribution line whose number is coloured and enlarged. create inflates the
 * top layout. bindList hands up to three RankVo entries, in list order, to bindItem, which fills
 * one slot and stores the RankVo as that slot layout's tag. Each slot's click listener, set once
 * in init, reads the tag back, logs a "page_rank_item" event with page, pageType and uid, and
 * opens the user detail page. Avatars load through the supplied RequestManager at 50dp and are
 * cropped to circles.
 */
package com.galdanor.miyin.rank.view

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.baidu.mobstat.StatService
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.activity.vo.RankItem
import com.galdanor.lib_business.home.vo.RankVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseViewHolder2

class UserRankHolder(view: View, private val glide: RequestManager, private val page: Int, private val pageType: Int) : BaseViewHolder2<RankItem>(view) {
    private val rootView: View
    private val avatarFirstImage: ImageView
    private val nickFirstText: TextView
    private val idFirstText: TextView
    private val contributeFirstText: TextView
    private val firstLayout: RelativeLayout
    private val avatarSecondImage: ImageView
    private val nickSecondText: TextView
    private val idSecondText: TextView
    private val contributeSecondText: TextView
    private val secondLayout: RelativeLayout
    private val avatarThirdImage: ImageView
    private val nickThirdText: TextView
    private val idThirdText: TextView
    private val contributeThirdText: TextView
    private val thirdLayout: RelativeLayout
    /**
     * Colour applied to the numeric part of each contribution line.
     */
    private val highlightColor = Color.parseColor("#FF5C8A")

    init {
        rootView = view
        avatarFirstImage = view.findViewById<View>(R.id.iv_rank_avatar_first) as ImageView
        nickFirstText = view.findViewById<View>(R.id.tv_rank_nick_first) as TextView
        idFirstText = view.findViewById<View>(R.id.tv_rank_id_first) as TextView
        contributeFirstText = view.findViewById<View>(R.id.tv_rank_contribute_first) as TextView
        firstLayout = view.findViewById<View>(R.id.rl_rank_first) as RelativeLayout
        avatarSecondImage = view.findViewById<View>(R.id.iv_rank_avatar_second) as ImageView
        nickSecondText = view.findViewById<View>(R.id.tv_rank_nick_second) as TextView
        idSecondText = view.findViewById<View>(R.id.tv_rank_id_second) as TextView
        contributeSecondText = view.findViewById<View>(R.id.tv_rank_contribute_second) as TextView
        secondLayout = view.findViewById<View>(R.id.rl_rank_second) as RelativeLayout
        avatarThirdImage = view.findViewById<View>(R.id.iv_rank_avatar_third) as ImageView
        nickThirdText = view.findViewById<View>(R.id.tv_rank_nick_third) as TextView
        idThirdText = view.findViewById<View>(R.id.tv_rank_id_third) as TextView
        contributeThirdText = view.findViewById<View>(R.id.tv_rank_contribute_third) as TextView
        thirdLayout = view.findViewById<View>(R.id.rl_rank_third) as RelativeLayout

        // The three listeners differ only in the layout they sit on. Each one acts on the RankVo
        // that bindItem last stored in that layout's tag, and it ignores clicks before any bind.
        firstLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val tag = view?.tag
                if (tag is RankVo) {
                    val params = HashMap<String, String>()
                    params.put("pageType", pageType.toString())
                    params.put("page", page.toString())
                    params.put("uid", tag.uid.toString())
                    StatService.onEvent(rootView.context, "page_rank_item", "page_rank_item", 1, params)
                    Router.openUserDetail(rootView.context, tag.uid)
                }
            }
        })
        secondLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val tag = view?.tag
                if (tag is RankVo) {
                    val params = HashMap<String, String>()
                    params.put("pageType", pageType.toString())
                    params.put("page", page.toString())
                    params.put("uid", tag.uid.toString())
                    StatService.onEvent(rootView.context, "page_rank_item", "page_rank_item", 1, params)
                    Router.openUserDetail(rootView.context, tag.uid)
                }
            }
        })
        thirdLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val tag = view?.tag
                if (tag is RankVo) {
                    val params = HashMap<String, String>()
                    params.put("pageType", pageType.toString())
                    params.put("page", page.toString())
                    params.put("uid", tag.uid.toString())
                    StatService.onEvent(rootView.context, "page_rank_item", "page_rank_item", 1, params)
                    Router.openUserDetail(rootView.context, tag.uid)
                }
            }
        })
    }

    fun bindList(list: List<RankVo>?, position: Int, count: Int) {
        // A null or empty list returns without changing any slot.
        if (list == null || list.isEmpty()) {
            return
        }
        // The list size decides how many slots are written. Size 1 fills the first slot and size 2
        // the first two. Size 3 or more fills all three from list[0..2] and ignores the rest.
        // Slots beyond the list size are not touched here.
        when (list.size) {
            1 -> bindItem(avatarFirstImage, nickFirstText, idFirstText, contributeFirstText, firstLayout, list[0])
            2 -> {
                bindItem(avatarFirstImage, nickFirstText, idFirstText, contributeFirstText, firstLayout, list[0])
                bindItem(avatarSecondImage, nickSecondText, idSecondText, contributeSecondText, secondLayout, list[1])
            }
            else -> {
                bindItem(avatarFirstImage, nickFirstText, idFirstText, contributeFirstText, firstLayout, list[0])
                bindItem(avatarSecondImage, nickSecondText, idSecondText, contributeSecondText, secondLayout, list[1])
                bindItem(avatarThirdImage, nickThirdText, idThirdText, contributeThirdText, thirdLayout, list[2])
            }
        }
    }

    /**
     * Despite the "First" parameter names, this fills whichever slot's views are passed in.
     */
    private fun bindItem(avatarFirstImage: ImageView, nickFirstText: TextView, idFirstText: TextView, contributeFirstText: TextView, layout: RelativeLayout, rankVo: RankVo) {
        loadAvatar(avatarFirstImage, rankVo.avatar.orEmpty())
        nickFirstText.text = rankVo.nick
        idFirstText.text = rootView.context?.getString(R.string.miyin_id, rankVo.memberId)
        contributeFirstText.text = formatContribute(rankVo.totalNum)
        // Setting the tag is what lets that slot's click listener act.
        layout.tag = rankVo
    }

    /**
     * Builds the same text as the row holder's contribution line and then spans the number part.
     * prefix records the exact text inserted so it can be found again in the formatted string.
     */
    private fun formatContribute(totalNum: Double?): SpannableString {
        var prefix = ""
        val text = when {
            totalNum == null -> {
                rootView.context?.resources?.getString(R.string.rank_contribute_less, "0")
            }
            totalNum < 9999 -> {
                // For example, 250.0 gives prefix "250.0".
                prefix = "${totalNum}"
                rootView.context?.resources?.getString(R.string.rank_contribute_less, prefix)
            }
            else -> {
                // Values from 9999 up take this branch. For example, 25000.0 gives prefix "2.5",
                // formatted in the default locale.
                prefix = String.format("%.1f", totalNum / 10000)
                rootView.context?.resources?.getString(R.string.rank_contribute, prefix)
            }
        }

        val spannableString = SpannableString(text)
        // Takes the first occurrence of the number in the formatted string. start is null only
        // when the resource lookup returned null. In the null-total case prefix stays empty, so
        // both spans cover zero characters.
        val start = text?.indexOf(prefix)
        if (start != null) {
            // Both spans cover the same range. With prefix "2.5" found at index k, characters k to
            // k+3 are drawn in highlightColor at 1.2 times the surrounding size.
            // EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at their edges.
            spannableString.setSpan(ForegroundColorSpan(highlightColor), start, start + prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(RelativeSizeSpan(1.2f), start, start + prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannableString
    }

    private fun loadAvatar(imageView: ImageView, imageUrl: String) {

        // Clearing first cancels any pending load for this view, so a recycled slot cannot later
        // show an older avatar over the default image.
        if (TextUtils.isEmpty(imageUrl)) {
            glide.clear(imageView)
            imageView.setImageResource(R.drawable.ic_default_img)
        } else {
            // Same request as the row holder, but sized to 50dp square.
            glide.load(ImageLoader2.resizeUrl(imageUrl, DisplayUtils.dp2px(imageView.context, 50f), DisplayUtils.dp2px(imageView.context, 50f)))
                    .error(R.drawable.ic_default_img)
                    .placeholder(R.drawable.ic_default_img)
                    .transform(CircleCrop())
                    .into(imageView)
        }
    }

    companion object {
        /**
         * Inflates item_rank_top without attaching it, leaving the list to add the view.
         */
        fun create(parent: ViewGroup?, glide: RequestManager, page: Int, pageType: Int): UserRankHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.item_rank_top, parent, false)
            return UserRankHolder(view, glide, page, pageType)
        }
    }
}
