/*
 * Builds a discovery screen with a toolbar search button, three rank rows that each show up to
 * three circular avatars, and a ViewFlipper that cycles through pages of dynamic items. onCreate
 * obtains the HomeViewModel, and onViewCreated fills in titles, wires the click listeners, starts
 * observing and creates the three reusable page views. Each successful DiscoverVo result is passed
 * to the three rank updaters and to updateDynamicList. Those methods rebuild the avatar visibility
 * and the flipper pages from scratch on every result. onPause and onResume stop and restart the
 * flipper's automatic cycling.
 */
package com.galdanor.miyin.home.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import cn.velrovo.utilscore.util.CollectionUtils

import com.baidu.mobstat.StatService
import com.galdanor.lib_business.home.ui.HomeViewModel
import com.galdanor.lib_business.home.vo.DiscoverVo
import com.galdanor.lib_business.home.vo.RankVo
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.home.widget.DiscoverDynamicView

class DiscoverFragment : BaseFragment() {

    companion object {
        /**
         * The getter is public but the setter is private, so other code can read this value and
         * only this class can change it.
         */
        var TAG = "a"
            private set
    }

    /**
     * Stays null until onCreate runs. observeData uses a safe call on it and does nothing if it is
     * still unset.
     */
    private var viewModel: HomeViewModel? = null
    /**
     * The three page views are created once in onViewCreated. Each holds up to five dynamic items,
     * and they are added to the flipper only when no earlier page can be reused.
     */
    private var firstSection: DiscoverDynamicView? = null
    private var secondSection: DiscoverDynamicView? = null
    private var thirdSection: DiscoverDynamicView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the fragment to ViewModelProviders scopes the view model to this fragment, so it
        // survives configuration changes and is shared by later lookups from the same fragment.
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(HomeViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_discover, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.tv_center_title).text = getString(R.string.main_discover)
        // The search screen opens with an empty string as its argument.
        view!!.findViewById<AppCompatImageView>(R.id.iv_tool_bar_right_icon).setImageResource(R.mipmap.ic_discover_search)
        view!!.findViewById<AppCompatImageView>(R.id.iv_tool_bar_right_icon).setOnClickListener {
            Router.openSearch(activity, "")
        }
        // The string array must have at least three entries because indexes 0, 1 and 2 are read
        // with no bounds check.
        val rankTitles = resources.getStringArray(R.array.rank_titles)
        view!!.findViewById<TextView>(R.id.tv_rank_start).text = rankTitles[0]
        view!!.findViewById<TextView>(R.id.tv_rank_heroic).text = rankTitles[1]
        view!!.findViewById<TextView>(R.id.tv_rank_room).text = rankTitles[2]
        // observeData is called before the section views below exist. LiveData only delivers
        // values once the owner is at least started, and that happens after onViewCreated returns,
        // so the sections are created before the first result reaches updateDynamicList.
        observeData(false)
        firstSection = DiscoverDynamicView(activity)
        secondSection = DiscoverDynamicView(activity)
        thirdSection = DiscoverDynamicView(activity)
        // Each rank row logs its own statistics event and then opens the rank screen. The rows
        // differ only in the first numeric argument, 1, 2 or 3, with the same second argument.
        view!!.findViewById<TextView>(R.id.tv_rank_start).setOnClickListener {
            StatService.onEvent(context, "discover_rank_rich", "discover_rank_rich", 1)
            Router.openRank(activity, 1, 1)
        }
        view!!.findViewById<TextView>(R.id.tv_rank_heroic).setOnClickListener {
            StatService.onEvent(context, "discover_rank_star", "discover_rank_star", 1)
            Router.openRank(activity, 2, 1)
        }
        view!!.findViewById<TextView>(R.id.tv_rank_room).setOnClickListener {
            StatService.onEvent(context, "discover_rank_room", "discover_rank_room", 1)
            Router.openRank(activity, 3, 1)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops automatic page cycling while the fragment is not in the foreground.
        view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).stopFlipping()
    }

    override fun onResume() {
        super.onResume()
        // Checking isFlipping first avoids restarting a flipper that is already running. This is
        // the path that resumes cycling after onPause stopped it.
        if (!view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).isFlipping) {
            view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).startFlipping()
        }
    }

    /**
     * Subscribes to the view model's discover LiveData, with this fragment as the lifecycle owner,
     * so updates stop when the fragment is destroyed. The refresh argument does not change what is
     * observed.
     */
    fun observeData(refresh: Boolean) {
        viewModel?.let {
            // If getDiscoverData returns null, the safe call skips observation and the screen
            // keeps whatever it already shows.
            it.getDiscoverData()
                    ?.observe(this, Observer<Resource<DiscoverVo>> {

                        run {

                            if (it != null) {
                                // Only SUCCESS changes the UI. Other statuses and null resources
                                // leave the current content untouched.
                                when (it.status) {
                                    Status.SUCCESS -> run {
                                        val discoverVo = it.data
                                        // The placeholder is shown only when all four lists are
                                        // null. When at least one list is present, each updater
                                        // handles its own null or empty list separately, and
                                        // updateDynamicList can also show the same placeholder.
                                        if (discoverVo?.richList == null && discoverVo?.roomList == null && discoverVo?.starList == null && discoverVo?.dynamicList == null) {
                                            view!!.findViewById<TextView>(R.id.tv_no_dynamic).visibility = View.VISIBLE
                                        } else {
                                            updateStarRanks(it)
                                            updateRichRanks(it)
                                            updateRoomRanks(it)
                                            updateDynamicList(it)
                                        }
                                    }
                                    else -> run {

                                    }

                                }
                            }
                        }
                    })

        }
    }

    /**
     * Splits the dynamic list into pages of five and puts each page into a DiscoverDynamicView
     * inside the flipper, with at most three pages. Existing pages are reused when the flipper
     * already holds DiscoverDynamicView children.
     */
    private fun updateDynamicList(it: Resource<DiscoverVo>) {
        // Cycling is stopped before children are removed or replaced and is restarted at the end
        // of the non-empty branch.
        view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).stopFlipping()
        val discoverVo = it.data
        // An empty list hides the flipper and shows the "no dynamic" text instead. The flipper
        // stays stopped in that case.
        if (CollectionUtils.isEmpty(discoverVo?.dynamicList)) {
            view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_no_dynamic).visibility = View.VISIBLE
        } else {
            val vf = view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic)
            vf.visibility = View.VISIBLE
            // The size is nullable only by type. The list was just checked as non-empty, so the
            // later dynamicSize!! calls in the branches rely on that check.
            val dynamicSize = discoverVo?.dynamicList?.size

            when (dynamicSize) {

                // One to five items fit on one page. Example: 3 items give a single page holding
                // items 0 to 2.
                1, 2, 3, 4, 5 -> {
                    (0 until vf.childCount).filter { it > 0 }.reversed()
                            .forEach { vf.removeViewAt(it) }
                    // Extra pages from an earlier, larger result are removed first. Removal runs
                    // from the highest index down so that the remaining indexes do not shift while
                    // removing.
                    val tempFirstSection = vf.getChildAt(0)
                    if (tempFirstSection is DiscoverDynamicView) {//说明添加过了 复用
                        tempFirstSection.setItems(discoverVo?.dynamicList)
                    } else {//添加DiscoverDynamicView
                        firstSection?.setItems(discoverVo?.dynamicList)
                        vf.addView(firstSection)
                    }
                }
                // Six to ten items make two pages. Example: 7 items become subList(0, 5) with five
                // items and subList(5, 7) with two items.
                6, 7, 8, 9, 10 -> {
                    (0 until vf.childCount).filter { it > 1 }
                            .forEach { vf.removeViewAt(it) }

                    // getChildAt returns null for a missing index, so the reuse test fails when
                    // fewer than two pages exist. In that case all children are cleared and both
                    // pages are added fresh.
                    val tempFirstSection = vf.getChildAt(0)
                    val tempSecondSection = vf.getChildAt(1)
                    if (tempFirstSection is DiscoverDynamicView && tempSecondSection is DiscoverDynamicView) {
                        //说明已经添加过了 复用之前的添加的view 设置数据源
                        tempFirstSection.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        tempSecondSection.setItems(discoverVo?.dynamicList?.subList(5, dynamicSize!!))
                    } else {//之前没有添加的view
                        vf.removeAllViews()
                        firstSection?.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        secondSection?.setItems(discoverVo?.dynamicList?.subList(5, dynamicSize!!))
                        vf.addView(firstSection)
                        vf.addView(secondSection)
                    }
                }
                // Eleven to fifteen items make three pages. Example: 12 items split into 0 to 4, 5
                // to 9, and 10 to 11.
                11, 12, 13, 14, 15 -> {
                    val tempFirstSection = vf.getChildAt(0)
                    val tempSecondSection = vf.getChildAt(1)
                    val tempThirdSection = vf.getChildAt(2)
                    // The test only passes when all three positions already hold
                    // DiscoverDynamicView pages, so a flipper left with one or two pages is
                    // rebuilt.
                    if (tempFirstSection is DiscoverDynamicView && tempSecondSection is DiscoverDynamicView && tempThirdSection is DiscoverDynamicView) {
                        tempFirstSection.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        tempSecondSection.setItems(discoverVo?.dynamicList?.subList(5, 10))
                        tempThirdSection.setItems(discoverVo?.dynamicList?.subList(10, dynamicSize!!))
                    } else {
                        vf.removeAllViews()
                        firstSection?.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        secondSection?.setItems(discoverVo?.dynamicList?.subList(5, 10))
                        thirdSection?.setItems(discoverVo?.dynamicList?.subList(10, dynamicSize!!))
                        vf.addView(firstSection)
                        vf.addView(secondSection)
                        vf.addView(thirdSection)
                    }
                }
                else -> {
                    val tempFirstSection = vf.getChildAt(0)
                    val tempSecondSection = vf.getChildAt(1)
                    val tempThirdSection = vf.getChildAt(2)
                    if (tempFirstSection is DiscoverDynamicView && tempSecondSection is DiscoverDynamicView && tempThirdSection is DiscoverDynamicView) {
                        tempFirstSection.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        tempSecondSection.setItems(discoverVo?.dynamicList?.subList(5, 10))
                        tempThirdSection.setItems(discoverVo?.dynamicList?.subList(10, 15))
                    } else {
                        vf.removeAllViews()
                        firstSection?.setItems(discoverVo?.dynamicList?.subList(0, 5))
                        secondSection?.setItems(discoverVo?.dynamicList?.subList(5, 10))
                        thirdSection?.setItems(discoverVo?.dynamicList?.subList(10, 15))
                        vf.addView(firstSection)
                        vf.addView(secondSection)
                        vf.addView(thirdSection)
                    }
                }
            }
            // The flipper is looked up again here, and cycling restarts over the new set of pages.
            view!!.findViewById<ViewFlipper>(R.id.vf_discover_dynamic).startFlipping()
        }
    }

    /**
     * Updates the room rank row. All six image views are hidden first so that avatars from a
     * previous, longer list do not stay on screen when the new list is shorter.
     */
    private fun updateRoomRanks(it: Resource<DiscoverVo>) {
        view!!.findViewById<ImageView>(R.id.iv_rank_room_first).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_room_first_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_room_second).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_room_second_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_room_third).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_room_third_icon).visibility = View.GONE

        val roomList = it.data?.roomList
        // A null or empty list leaves all three slots hidden.
        if (roomList != null && !roomList.isEmpty()) {
            // The list size picks how many slots are shown. For example, a size of 2 shows the
            // first two avatar and icon pairs, and any size of 3 or more shows exactly three,
            // ignoring later entries.
            when (roomList.size) {
                1 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first_icon).visibility = View.VISIBLE
                    // The one-argument findViewById infers ImageView from the parameter type of
                    // loadRankAvatar.
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_first), roomList[0])
                }
                2 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_second_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_first), roomList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_second), roomList[1])
                }
                else -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_second_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_third).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_room_third_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_first), roomList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_second), roomList[1])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_room_third), roomList[2])
                }
            }
        }
    }

    /**
     * Uses the same hide-then-show pattern as the room row, but for the heroic-id views and the
     * star list.
     */
    private fun updateStarRanks(it: Resource<DiscoverVo>) {
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_third).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_heroic_third_icon).visibility = View.GONE
        val starList = it.data?.starList
        if (starList != null && !starList.isEmpty()) {
            // Example: a star list of five entries takes the else branch and shows entries 0, 1
            // and 2.
            when (starList.size) {
                1 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_first), starList[0])
                }
                2 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_first), starList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_second), starList[1])
                }
                else -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_second_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_third).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_heroic_third_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_first), starList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_second), starList[1])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_heroic_third), starList[2])
                }
            }
        }
    }

    /**
     * Uses the same hide-then-show pattern for the rich list, which is shown in the views whose
     * ids use the start prefix.
     */
    private fun updateRichRanks(it: Resource<DiscoverVo>) {
        view!!.findViewById<ImageView>(R.id.iv_rank_start_first).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_start_first_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_start_second).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_start_second_icon).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_start_third).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.iv_rank_start_third_icon).visibility = View.GONE
        val richList = it.data?.richList
        if (richList != null && !richList.isEmpty()) {
            // The 1, 2 and else cases reveal one, two or three avatar and icon pairs and load the
            // matching list entries.
            when (richList.size) {
                1 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_first), richList[0])
                }
                2 -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_second_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_first), richList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_second), richList[1])
                }
                else -> {
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_first_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_second).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_second_icon).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_third).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.iv_rank_start_third_icon).visibility = View.VISIBLE
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_first), richList[0])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_second), richList[1])
                    loadRankAvatar(view!!.findViewById(R.id.iv_rank_start_third), richList[2])
                }
            }
        }
    }

    /**
     * Loads one rank entry's avatar into a slot and makes the slot open that user's detail screen.
     * When the entry is null, the method returns early, so the view keeps its earlier image and
     * click listener.
     */
    private fun loadRankAvatar(imageView: ImageView, rank: RankVo?) {
        if (rank == null) return
        // When there is no avatar URL, any pending Glide request on the view is cleared first.
        // Otherwise an earlier load could finish later and overwrite the default image set on the
        // next line.
        if (TextUtils.isEmpty(rank.avatar)) {
            MiYinGlide.with(this)
                    .clear(imageView)
            imageView.setImageResource(R.drawable.ic_default_img)
        } else {

            // The avatar URL is passed to resizeUrl with the same dimension for both width and
            // height, so a square image is requested. Circle crop makes it round, and the default
            // image is used both while loading and on error.
            MiYinGlide.with(this)
                    .load(ImageLoader2.resizeUrl(rank.avatar,
                            getResources().getDimensionPixelOffset(R.dimen.home_discover_avatar_size),
                            getResources().getDimensionPixelOffset(R.dimen.home_discover_avatar_size)))
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .into(imageView)
        }
        // The listener is set whether or not an avatar exists. It only navigates when uid is
        // positive, so entries with a zero or negative uid are not clickable in effect.
        imageView.setOnClickListener {
            if (rank.uid > 0) Router.openUserDetail(activity, rank.uid)
        }
    }
}
