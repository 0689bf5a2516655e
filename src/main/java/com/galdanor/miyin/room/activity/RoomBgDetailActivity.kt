/*
 * Shows a swipeable preview of room backgrounds and returns the current selection to the caller.
 * start passes the list and a starting index as extras and launches for result. onCreate reads
 * them and builds a pager adapter that draws each item as a static image or, for resType 2 with a
 * URL, an SVGA animation. It also keeps selectedId and selectedItem in step with the page and the
 * checkbox. Tapping use sends selectedId back under "uid" with result code 101, but only when it
 * is non-zero.
 */
package com.galdanor.miyin.room.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.util.CollectionUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseActivity
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

class RoomBgDetailActivity : BaseActivity() {
    companion object {
        fun getRequestCode(): Int {
            return REQUEST_CODE
        }

        fun getResultCode(): Int {
            return RESULT_CODE
        }

        /**
         * The cast requires dataList to really be an ArrayList of Parcelable items; request code
         * 100 lets the caller recognise this screen's reply.
         */
        fun start(context: Activity, dataList: List<RoomBgVo>, position: Int) {
            val intent = Intent(context, RoomBgDetailActivity::class.java)
            intent.putParcelableArrayListExtra("data", dataList as ArrayList<out Parcelable>)
            intent.putExtra("position", position)
            context.startActivityForResult(intent, getRequestCode())
        }

        private val REQUEST_CODE = 100
        private val RESULT_CODE = 101
    }

    private lateinit var dataList: List<RoomBgVo>
    private var position = 0
    private var selectedId = 0
    private var selectedItem: RoomBgVo? = null
    private lateinit var svgaParser: SVGAParser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        dataList = intent.getParcelableArrayListExtra("data")
        position = intent.getIntExtra("position", 0)
        // An empty or missing list closes the screen at once, before any view is wired.
        if (CollectionUtils.isEmpty(dataList)) {
            finish()
            return
        }
        svgaParser = SVGAParser(this)
        findViewById<TextView>(R.id.tv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<TextView>(R.id.tv_use).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A selectedId of 0 means nothing is chosen, so the screen finishes without
                // setResult and the caller gets the default cancelled result.
                if (selectedId != 0) {
                    val attr = HashMap<String, String>(2)
                    attr["resId"] = selectedId.toString()
                    // selectedItem is only set by the checkbox, so swiping to a page and tapping
                    // use without ticking sends the id with resType "unknow".
                    attr["resType"] = selectedItem?.resType?.toString() ?: "unknow"
                    StatService.onEvent(this@RoomBgDetailActivity, "room_bg_detail_use", "room_bg_detail_use", 1, attr)
                    val intent = Intent()
                    intent.putExtra("uid", selectedId)
                    setResult(getResultCode(), intent)
                }
                finish()
            }

        })
        findViewById<AppCompatCheckBox>(R.id.cb_check).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val currentItem = findViewById<ViewPager>(R.id.vp_room_bg_detail).currentItem
                // Each item whose id matches the current page's id becomes checked and all others
                // are cleared; onPageSelected later reads this flag to restore the checkbox when
                // paging back.
                if (currentItem < 0 || currentItem > dataList.size) {
                    return
                }
                for (vo in dataList) {
                    vo.isChecked = vo.id == dataList[currentItem].id
                }
                selectedItem = dataList[currentItem]
                selectedId = dataList[currentItem].id
            }

        })
        // Keeps up to five pages on each side alive, so swiping nearby does not rebuild and reload
        // their images or animations.
        findViewById<ViewPager>(R.id.vp_room_bg_detail).offscreenPageLimit = 5
        findViewById<ViewPager>(R.id.vp_room_bg_detail).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // instantiateItem returns the page view itself, so comparing by identity is
                // enough.
                return view == `object`
            }

            override fun getCount(): Int {
                return dataList.size
            }

            override fun instantiateItem(container: ViewGroup?, position: Int): Any {
                // Inflated without a parent; the layout's root must be an SVGAImageView or the
                // cast below throws.
                val inflate = LayoutInflater.from(this@RoomBgDetailActivity).inflate(R.layout.item_room_bg_detail, null, false)
                val svgaImage = inflate as SVGAImageView
                val vo = dataList[position]
                // An empty resUrl, resType 0 and resType 1 all show the static pict. resType 2
                // parses resUrl as SVGA and falls back to pict on a parse error or a malformed
                // URL. Any other resType with a URL leaves the view empty.
                if (TextUtils.isEmpty(vo.resUrl)) {
                    loadBackground(svgaImage, vo)
                } else {
                    if (vo.resType == 0) {
                        loadBackground(svgaImage, vo)
                    } else if (vo.resType == 1) {
                        loadBackground(svgaImage, vo)
                    } else if (vo.resType == 2) {//svga资源
                        try {
                            svgaParser.parse(URL(vo.resUrl), object : SVGAParser.ParseCompletion {
                                override fun onComplete(videoItem: SVGAVideoEntity) {
                                    val drawable = SVGADrawable(videoItem)
                                    svgaImage.setImageDrawable(drawable)
                                    svgaImage.startAnimation()
                                }

                                override fun onError() {
                                    loadBackground(svgaImage, vo)
                                }
                            })
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                            loadBackground(svgaImage, vo)
                        }
                    }
                }
                container?.addView(svgaImage)
                return svgaImage
            }

            override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
                (`object` as? SVGAImageView)?.clearAnimation()
                // Removes the same view that instantiateItem added and returned.
                container?.removeView(`object` as View)
            }

        }
        findViewById<ViewPager>(R.id.vp_room_bg_detail).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // selectedId follows the visible page even when its checkbox is unticked; for example,
            // swiping to index 3 whose id is 42 and tapping use returns 42.
            override fun onPageSelected(position: Int) {
                this@RoomBgDetailActivity.position = position
                val bean = dataList[position]
                findViewById<AppCompatCheckBox>(R.id.cb_check).isChecked = bean.isChecked
                selectedId = bean.id
            }

        })
        // No page-change callback comes when this index equals the pager's current one (for
        // example 0), so the first page's checkbox and selectedId are set directly below.
        findViewById<ViewPager>(R.id.vp_room_bg_detail).currentItem = position
        val bean = dataList[position]
        findViewById<AppCompatCheckBox>(R.id.cb_check).isChecked = bean.isChecked
        selectedId = bean.id
    }

    /**
     * An empty pict clears any pending Glide request on the view before the default image is set,
     * so that request cannot later replace it; otherwise pict is loaded through ImageLoader2.
     */
    private fun loadBackground(roomBgBg: SVGAImageView, vo: RoomBgVo) {
        if (TextUtils.isEmpty(vo.pict)) {
            MiYinGlide.with(this).clear(roomBgBg)
            roomBgBg.setImageResource(R.drawable.ic_default_img)
        } else {
            ImageLoader2.loadRoomBackground(this, vo.pict!!, roomBgBg)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_room_bg_detail
    }
}
