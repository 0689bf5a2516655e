/*
 * Shows a bottom-sheet panel of room emoji faces that the user can page through and send. When the
 * view model's face list arrives, onCreate posts it to showFaces. showFaces drops restricted noble
 * faces, and buildPages splits the rest into pages of PAGE_SIZE, with one grid per pager page and
 * a row of indicator dots kept in step with the pager. Tapping a face logs an event and checks the
 * view model's send throttle. It then builds a FaceResultVo from the current user and random
 * result indices from pickRandomIndices, sends it and closes the dialog. The selected page lives
 * in the companion object's currentPage, which every FaceDialog instance shares.
 */
package com.galdanor.miyin.room.dialog

import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.DisplayUtils
import cn.velrovo.utilscore.widget.ToastUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.face.FaceViewModel
import com.galdanor.lib_business.face.vo.FaceResultVo
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog
import com.galdanor.miyin.room.adapter.FacePanelAdapter
import kotlinx.android.synthetic.main.dialog_bottom_face.*
import java.util.HashMap
import java.util.Random

/**
 * 语音房表情面板
 */
class FaceDialog constructor(context: Context, private val faceViewModel: FaceViewModel) :
    BaseBottomSheetDialog(context) {

    init {
        setContentView(R.layout.dialog_bottom_face)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getFaceList may return null, in which case nothing is observed and no pages are built;
        // null values from the list are ignored as well.
        faceViewModel.getFaceList()?.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            // Posting with zero delay runs showFaces as a later message on the main thread instead
            // of inside the observer callback.
            Handler(Looper.getMainLooper()).postDelayed({
                showFaces(it)
            }, 0)
        })
    }

    /**
     * 数据获取成功
     */
    private fun showFaces(faceList: List<FaceVo>) {
        var resultList = filterNobleFaces(faceList)
        // When filtering leaves nothing, a short toast is shown and the pager keeps whatever it
        // held before.
        if (resultList.isEmpty()) {
            Toast.makeText(context, "请稍后", Toast.LENGTH_SHORT).show()
            return
        }
        buildPages(resultList)
    }

    /**
     * 过滤不满足条件的表情
     */
    private fun filterNobleFaces(faceList: List<FaceVo>): List<FaceVo> {
        var results = ArrayList<FaceVo>()
        if (CollectionUtils.isEmpty(faceList)) {
            return results
        }

        // Keeps a face unless it is a noble face with a nonzero nobleId: a noble face with nobleId
        // 0 and any non-noble face both pass, while a noble face with nobleId 3 is dropped. Input
        // order is preserved.
        var indexList = faceList.indices.filter {
            !(faceList[it].isNobleFace && faceList[it].nobleId != 0)
        }
        indexList.forEach { results.add(faceList[it]) }
        return results
    }

    /**
     * 获取表情结果
     */
    private fun pickRandomIndices(
        faceVo: FaceVo,
        luckCount: Int = faceVo.resultCount
    ): List<Int> {
        // Draws luckCount values in the inclusive range resultIndexStart..resultIndexEnd; with
        // start 1 and end 6, nextInt(6) yields 0 to 5 and adding 1 gives 1 to 6. A luckCount of 0
        // returns an empty list without drawing, and nextInt needs end not below start.
        var startIndex: Int = faceVo.resultIndexStart
        var endIndex: Int = faceVo.resultIndexEnd
        var resultList = ArrayList<Int>()
        var rand = Random()
        while (resultList.size < luckCount) {
            var result = rand.nextInt(endIndex - startIndex + 1) + startIndex
            // In no-repeat mode a value already in the list is discarded and drawn again, so the
            // loop runs until luckCount distinct values are collected; otherwise every draw is
            // kept, duplicates included.
            if (faceVo.repeat == FaceVo.RESULT_CAN_NOT_REPEAT) {
                if (!resultList.contains(result)) {
                    resultList.add(result)
                }
            } else {
                resultList.add(result)
            }
        }
        return resultList
    }

    /**
     * 构建页面
     */
    private fun buildPages(resultList: List<FaceVo>) {
        val viewList = ArrayList<View>()
        val faceGroup = splitIntoPages(resultList)
        val dots = faceGroup.size
        // Dots are 6dp squares spaced 5dp apart, converted to pixels once for all pages.
        val max = DisplayUtils.dp2px(context, 6F).toInt()
        val margin = DisplayUtils.dp2px(context, 5F).toInt()

        for (i in 0 until faceGroup.size) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_face_grid_view, viewpager, false)
            val gridView = view.findViewById<GridView>(R.id.gridView)
            val facePanelAdapter = FacePanelAdapter(context, faceGroup[i]) {
                val id = it.id
                val map: HashMap<String, String> = HashMap(1)
                map["face_id"] = "$id"
                StatService.onEvent(context, "room_face_send", "room_face_send", 1, map)

                // Anything other than true, including null, blocks the send with a toast; the
                // analytics event above has already been logged either way.
                if (faceViewModel.isCanSend() != true) {
                    ToastUtils.showToast("不能发送太快哦！")
                    return@FacePanelAdapter
                }

                // Result indices are drawn fresh on each tap, so two sends of the same face can
                // carry different results.
                var faceResultVo = FaceResultVo(
                    UserInfoCache.instance.currentUid,
                    UserInfoCache.instance.currentUser?.avatar,
                    UserInfoCache.instance.currentUser?.nick,
                    it.id,
                    pickRandomIndices(it)
                )
                faceViewModel.sendFace(faceResultVo)
                dismiss()
            }

            gridView.adapter = facePanelAdapter
            facePanelAdapter.notifyDataSetChanged()

            viewList.add(view)
        }

        // The page views are all built up front; the adapter only attaches and detaches them.
        val pagerAdapter = FacePagerAdapter(viewList)
        viewpager.adapter = pagerAdapter
        pagerAdapter.notifyDataSetChanged()

        // Cleared first so that a rebuild leaves exactly one dot per page.
        ll_face_dialog_indicator.removeAllViews()

        for (i in 0 until dots) {
            val normalDot = View(context)
            val layoutParams = LinearLayout.LayoutParams(max, max)

            // Only dots after the first get a left margin, so the row has no leading gap.
            if (i != 0) {
                layoutParams.leftMargin = margin
            }
            normalDot.layoutParams = layoutParams
            normalDot.setBackgroundResource(R.drawable.bg_face_dialog_selector)

            ll_face_dialog_indicator.addView(normalDot)
        }

        val radioGroup = ll_face_dialog_indicator

        // Restores the page selected last time from the shared currentPage before listening for
        // changes.
        highlightIndicator(radioGroup, currentPage)
        viewpager.currentItem = currentPage

        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val rg = ll_face_dialog_indicator
                highlightIndicator(rg, position)
                currentPage = position
            }
        })
    }

    private fun highlightIndicator(radioGroup: ViewGroup, position: Int) {
        // Marks exactly one dot selected, the one at position, and the selector background draws
        // that state; a position with no matching dot leaves all of them unselected.
        for (h in 0 until radioGroup.childCount) {
            val indicator = radioGroup.getChildAt(h)
            indicator.isSelected = h == position
        }
    }

    /**
     * 页面拆分
     */
    private fun splitIntoPages(faceList: List<FaceVo>): List<List<FaceVo>> {
        // Faces with resultCount of zero or less go first and faces with results after them, each
        // group in input order, and pages of PAGE_SIZE are filled in that order. For example, 12
        // plain faces and 3 result faces give one page of 10 plain faces and a second page of 2
        // plain then 3 result faces.
        var view_item_count = PAGE_SIZE
        var all = faceList.size
        var sortList = listOf(ArrayList<FaceVo>(), ArrayList<FaceVo>())

        var faceGroup = ArrayList<ArrayList<FaceVo>>()

        for (favVo in faceList.indices) {
            if (faceList[favVo].resultCount > 0)
                sortList[RESULT_INDEX].add(faceList[favVo])
            else
                sortList[PLAIN_INDEX].add(faceList[favVo])
        }

        // Starts with one empty page, so an empty input yields a single empty page and one dot.
        faceGroup.add(ArrayList())
        for (i in 0 until all) {
            // A new page is opened only when the current one is full, so every page but the last
            // holds exactly PAGE_SIZE faces.
            if (faceGroup.last().size == view_item_count) {
                faceGroup.add(ArrayList())
            }

            if (sortList[PLAIN_INDEX].size > 0)
                faceGroup.last().add(sortList[PLAIN_INDEX].removeAt(0))
            else if (sortList[RESULT_INDEX].size > 0)
                faceGroup.last().add(sortList[RESULT_INDEX].removeAt(0))
        }
        return faceGroup
    }

    /**
     * Serves the prebuilt page views. Each view is its own page key, so isViewFromObject compares
     * by identity and destroyItem removes the same view that instantiateItem added.
     */
    inner class FacePagerAdapter constructor(private val facePages: List<View>) : PagerAdapter() {

        override fun getCount(): Int {
            return facePages.size
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(facePages[position])
            return facePages[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    companion object {
        /**
         * Number of faces on each pager page.
         */
        private val PAGE_SIZE = 10

        /**
         * Indexes into sortList in splitIntoPages: slot 0 holds faces without results and slot 1
         * holds faces with results.
         */
        private val RESULT_INDEX = 1
        private val PLAIN_INDEX = 0
        /**
         * The last selected page is kept here rather than per instance, so it outlives a dismissed
         * dialog.
         */
        private var currentPage: Int = 0
    }
}
