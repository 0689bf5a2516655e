/*
 * Shows up to five dynamic entries as text lines with dividers between them, and opens an entry's
 * target when its line is tapped. setItems hides every line and divider, then shows the first
 * min(size, 5) lines and one fewer divider. It stores each DynamicVo in its line's tag and builds
 * the line's text through buildContent. onClick reads that tag back, so a line can only route
 * after setItems has bound it.
 */
package com.galdanor.miyin.home.widget

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galdanor.lib_business.home.vo.DynamicVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router

class DiscoverDynamicView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Line slots are filled in list order. Each stays null if the inflated layout lacks its id,
     * and every use goes through ?. so a missing slot is simply skipped.
     */
    private var firstItemView: TextView? = null
    private var secondItemView: TextView? = null
    private var thirdItemView: TextView? = null
    private var fourthItemView: TextView? = null
    private var fifthItemView: TextView? = null

    /**
     * Divider n sits between line n and line n+1, so it is shown only when at least n+1 entries
     * are bound.
     */
    private var firstDivider: View? = null
    private var secondDivider: View? = null
    private var thirdDivider: View? = null
    private var fourthDivider: View? = null

    /**
     * Colour painted over the nickname in each line, parsed once from an ARGB string.
     */
    private val highlightColor: Int

    /**
     * initViews runs before highlightColor is assigned. This is fine because the colour is read
     * only in buildContent, which setItems calls after construction.
     */
    init {
        initViews()
        highlightColor = Color.parseColor("#FF8F3DFF")
    }

    private fun initViews() {
        // Inflating with this as root attaches the layout's children directly under this
        // LinearLayout, so the findViewById calls below search those children.
        View.inflate(context, R.layout.item_discover_dynamic, this)
        orientation = VERTICAL
        firstItemView = findViewById<TextView>(R.id.tv_discover_dynamic_item1)
        secondItemView = findViewById<TextView>(R.id.tv_discover_dynamic_item2)
        thirdItemView = findViewById<TextView>(R.id.tv_discover_dynamic_item3)
        fourthItemView = findViewById<TextView>(R.id.tv_discover_dynamic_item4)
        fifthItemView = findViewById<TextView>(R.id.tv_discover_dynamic_item5)

        firstDivider = findViewById(R.id.discover_view_line_1)
        secondDivider = findViewById(R.id.discover_view_line_2)
        thirdDivider = findViewById(R.id.discover_view_line_3)
        fourthDivider = findViewById(R.id.discover_view_line_4)

        // All five lines share this view as their click handler; onClick tells them apart by the
        // DynamicVo in each tag, not by view id.
        firstItemView?.setOnClickListener(this)
        secondItemView?.setOnClickListener(this)
        thirdItemView?.setOnClickListener(this)
        fourthItemView?.setOnClickListener(this)
        fifthItemView?.setOnClickListener(this)
    }

    /**
     * Views without a DynamicVo tag, such as lines never bound, do nothing, and so do entries with
     * a null or empty skipUri.
     */
    override fun onClick(view: View?) {
        val any = view?.tag
        if (any is DynamicVo) {
            if (TextUtils.isEmpty(any.skipUri)) {
                return
            }
            // skipType 1 opens a room by numeric id, 2 opens skipUri as a web page and 3 navigates
            // to it as an in-app route; any other value is ignored.
            when (any.skipType) {
                1 -> {
                    //房间
                    try {
                        // A skipUri that is not a valid Long, for example "abc", throws
                        // NumberFormatException, which is caught so the tap does nothing instead
                        // of crashing.
                        Router.openRoom(context, any.skipUri.toLong())
                    } catch (e: NumberFormatException) {
                    }
                }
                2 -> {
                    //h5
                    Router.openH5(context, any.skipUri)
                }
                3 -> {
                    //内部页面
                    Router.navigate(context, any.skipUri)
                }
            }
        }
    }

    /**
     * Resetting every line and divider to GONE first means a shorter list after a longer one
     * leaves no stale lines showing; old tags remain, but their views are hidden and cannot be
     * tapped.
     */
    fun setItems(list: List<DynamicVo>?) {
        firstItemView?.visibility = View.GONE
        secondItemView?.visibility = View.GONE
        thirdItemView?.visibility = View.GONE
        fourthItemView?.visibility = View.GONE
        fifthItemView?.visibility = View.GONE
        firstDivider?.visibility = View.GONE
        secondDivider?.visibility = View.GONE
        thirdDivider?.visibility = View.GONE
        fourthDivider?.visibility = View.GONE

        // A null or empty list leaves the whole block hidden.
        if (list.isNullOrEmpty()) {
            return
        }
        when (list.size) {
            0 -> {

            }
            1 -> {
                firstItemView?.visibility = View.VISIBLE
                val itemVo1 = list[0]
                firstItemView?.tag = itemVo1
                firstItemView?.text = buildContent(itemVo1)
            }
            2 -> {
                firstItemView?.visibility = View.VISIBLE
                secondItemView?.visibility = View.VISIBLE
                firstDivider?.visibility = View.VISIBLE
                val itemVo1 = list.get(0)
                val itemVo2 = list.get(1)
                firstItemView?.tag = itemVo1
                secondItemView?.tag = itemVo2
                firstItemView?.text = buildContent(itemVo1)
                secondItemView?.text = buildContent(itemVo2)
            }

            3 -> {
                firstItemView?.visibility = View.VISIBLE
                secondItemView?.visibility = View.VISIBLE
                thirdItemView?.visibility = View.VISIBLE
                firstDivider?.visibility = View.VISIBLE
                secondDivider?.visibility = View.VISIBLE
                val itemVo1 = list.get(0)
                val itemVo2 = list.get(1)
                val itemVo3 = list.get(2)
                firstItemView?.tag = itemVo1
                secondItemView?.tag = itemVo2
                thirdItemView?.tag = itemVo3
                firstItemView?.text = buildContent(itemVo1)
                secondItemView?.text = buildContent(itemVo2)
                thirdItemView?.text = buildContent(itemVo3)
            }
            4 -> {
                firstItemView?.visibility = View.VISIBLE
                secondItemView?.visibility = View.VISIBLE
                thirdItemView?.visibility = View.VISIBLE
                fourthItemView?.visibility = View.VISIBLE
                firstDivider?.visibility = View.VISIBLE
                secondDivider?.visibility = View.VISIBLE
                thirdDivider?.visibility = View.VISIBLE
                val itemVo1 = list.get(0)
                val itemVo2 = list.get(1)
                val itemVo3 = list.get(2)
                val itemVo4 = list.get(3)
                firstItemView?.tag = itemVo1
                secondItemView?.tag = itemVo2
                thirdItemView?.tag = itemVo3
                fourthItemView?.tag = itemVo4
                firstItemView?.text = buildContent(itemVo1)
                secondItemView?.text = buildContent(itemVo2)
                thirdItemView?.text = buildContent(itemVo3)
                fourthItemView?.text = buildContent(itemVo4)
            }
            5 -> {
                bindFiveItems(list)
            }
            else -> {
                bindFiveItems(list)
            }
        }
    }

    /**
     * Fills the dynamic_line_content_format string with nick and message, then colours the first
     * occurrence of nick in the result with highlightColor.
     */
    private fun buildContent(itemVo: DynamicVo): SpannableString {
        val nick = itemVo.nick
        val message = itemVo.message
        val content = context?.resources?.getString(R.string.dynamic_line_content_format, nick, message)
        return SpannableString(content).apply {
            val start = content?.indexOf(nick)
            if (start != null) {
                // The span runs from start to start + nick.length, so a nick "Ann" found at index
                // 0 colours characters 0 to 2; SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from
                // spreading to text inserted at either edge.
                setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    start + nick.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Expects at least five entries, since list.get(4) would throw on a shorter list; setItems
     * calls it only for sizes of five or more.
     */
    private fun bindFiveItems(list: List<DynamicVo>) {
        firstItemView?.visibility = View.VISIBLE
        secondItemView?.visibility = View.VISIBLE
        thirdItemView?.visibility = View.VISIBLE
        fourthItemView?.visibility = View.VISIBLE
        fifthItemView?.visibility = View.VISIBLE
        firstDivider?.visibility = View.VISIBLE
        secondDivider?.visibility = View.VISIBLE
        thirdDivider?.visibility = View.VISIBLE
        fourthDivider?.visibility = View.VISIBLE
        val itemVo1 = list.get(0)
        val itemVo2 = list.get(1)
        val itemVo3 = list.get(2)
        val itemVo4 = list.get(3)
        val itemVo5 = list.get(4)
        firstItemView?.tag = itemVo1
        secondItemView?.tag = itemVo2
        thirdItemView?.tag = itemVo3
        fourthItemView?.tag = itemVo4
        fifthItemView?.tag = itemVo5
        firstItemView?.text = buildContent(itemVo1)
        secondItemView?.text = buildContent(itemVo2)
        thirdItemView?.text = buildContent(itemVo3)
        fourthItemView?.text = buildContent(itemVo4)
        fifthItemView?.text = buildContent(itemVo5)
    }
}
