/*
 * Shows a room's settings screen. It fills the name, password and description fields from the
 * cached room and links three text views to member-management and background screens. It also
 * loads room tags into a flow layout and marks the tag whose name matches the room's current tag.
 * onSaveClick reads the trimmed fields and rejects a save if nothing changed or the name is empty.
 * Otherwise it sends an update through RoomViewModel while a loading dialog shows, then finishes
 * the activity on success.
 */
package com.galdanor.miyin.room.chat

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.RoomTagVo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.requireView
import com.galdanor.miyin.room.activity.RoomMemberActivity
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.KeyboardUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder

class RoomSettingFragment : BaseFragment() {

    companion object {

        private val TAG = "j"

        /**
         * Exposes the private TAG constant through a getter.
         */
        val tag: String
            get() = TAG

        fun newInstance(): RoomSettingFragment {
            return RoomSettingFragment()
        }
    }

    /**
     * Read once when the fragment is built. If the cache holds no room, the fields stay empty and
     * the change check in onSaveClick compares against null.
     */
    private val room: RoomVo? = RoomInfoCache.INSTANCE.room

    /**
     * Last tag list from a successful load. The tag click listener indexes into it by position,
     * and the adapter is built from the same list, so positions line up.
     */
    private var tagList: List<RoomTagVo>? = null
    /**
     * Set only when the user taps a tag. While null, onSaveClick sends a null tagId.
     */
    private var selectedTag: RoomTagVo? = null
    private lateinit var roomViewModel: RoomViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory is built from the activity, but the ViewModel is scoped to this fragment.
        roomViewModel = ViewModelProviders.of(this, UserViewModelFactory(requireActivity())).get(RoomViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_room_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (room != null) {
            requireView().findViewById<EditText>(R.id.et_setting_room_name).run {
                setText(room.title)
                // Puts the cursor after the pre-filled text.
                setSelection(text.length)
            }

            requireView().findViewById<EditText>(R.id.et_setting_room_pwd).run {
                setText(room.roomPwd)
                setSelection(text.length)
            }

            requireView().findViewById<EditText>(R.id.et_setting_room_desc).run {
                setText(room.roomDesc)
                setSelection(text.length)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_setting_room_manager).setOnClickListener {
            StatService.onEvent(activity, "room_setting_manager", "room_setting_manager", 1)
            RoomMemberActivity.start(requireActivity(), RoomMemberActivity.getTypeManager())
        }

        requireView().findViewById<TextView>(R.id.tv_setting_room_black).setOnClickListener {
            StatService.onEvent(activity, "room_settting_black", "room_settting_black", 1)
            RoomMemberActivity.start(requireActivity(), RoomMemberActivity.getTypeBlack())
        }

        requireView().findViewById<TextView>(R.id.tv_setting_room_bg).setOnClickListener {
            StatService.onEvent(activity, "room_setting_bg", "room_setting_bg", 1)
            Router.openRoomBackground(requireActivity())
        }

        // Records the tapped tag and consumes the click. If no tags are loaded, it returns false
        // and leaves selectedTag as it was.
        requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).setOnTagClickListener { _, position, _ ->
            if (!CollectionUtils.isEmpty(tagList)) {
                selectedTag = tagList?.get(position)
                true
            } else {
                false
            }
        }
        //设置空的Select监听器
        requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).setOnSelectListener(EmptySelectListener)
        // Only SUCCESS and FAILED change the UI. Any other status, including null, leaves the
        // layout unchanged.
        roomViewModel.getRoomTags().observe(this, Observer {
            when (it?.status) {
                Status.SUCCESS -> {
                    tagList = it.data

                    // An empty or null result hides the tags, but tagList is still updated to that
                    // result.
                    if (CollectionUtils.isEmpty(it.data)) {
                        requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).visibility = View.GONE
                    } else {
                        requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).visibility = View.VISIBLE
                        requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).adapter = object : TagAdapter<RoomTagVo>(it.data) {
                            override fun getView(parent: FlowLayout?, position: Int, t: RoomTagVo?): View {
                                val textView = layoutInflater.inflate(R.layout.item_room_flow_layout, parent, false) as TextView
                                textView.text = t?.name
                                return textView
                            }
                        }
                        //设置原先的值为选中
                        val roomTagName = room?.tagName
                        // The loop never stops early, so with duplicate names the last match wins.
                        // For names [A, B, A] and room tag A, selectIndex ends as 2.
                        var selectIndex = -1
                        tagList?.forEachIndexed { index, roomTagVo ->
                            if (roomTagName == roomTagVo?.name) {
                                selectIndex = index
                            }
                        }

                        if (selectIndex != -1) {
                            // This only marks the tag in the adapter. selectedTag stays null, so
                            // saving with just this preselection counts as no tag change.
                            requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).adapter.setSelectedList(selectIndex)
                        }
                    }
                }
                Status.FAILED -> {
                    requireView().findViewById<TagFlowLayout>(R.id.room_tag_flow_layout).visibility = View.GONE
                }
                else -> {}
            }
        })
    }

    /**
     * Takes the save button view so it can be made unclickable while the request runs.
     */
    fun onSaveClick(view: TextView?) {
        StatService.onEvent(activity, "room_setting_save", "room_setting_save", 1)
        val name = requireView().findViewById<EditText>(R.id.et_setting_room_name).text.toString().trim()
        val pwd = requireView().findViewById<EditText>(R.id.et_setting_room_pwd).text.toString().trim()
        val desc = requireView().findViewById<EditText>(R.id.et_setting_room_desc).text.toString().trim()

        KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.et_setting_room_name), UtilsCore.get().context)

        // The no-change check runs before the empty-name check. For example, a cached title of
        // null and an empty name field count as the same. If the password and description also
        // match and no tag was tapped, the user gets no_update rather than the empty-title notice.
        if (isSameOrEmpty(name, room?.title) && isSameOrEmpty(pwd, room?.roomPwd)
                && isSameOrEmpty(desc, room?.roomDesc) && selectedTag == null) {
            showWarningRes(R.string.no_update)
        } else if (TextUtils.isEmpty(name)) {
            showWarningRes(R.string.room_title_empty_notice)
        } else {
            // Blocks repeated taps until the update result arrives, when clickability is restored.
            view?.isClickable = false
            LoadingDialogBuilder.showLoading(activity)
                    .setMessage(getString(R.string.update_loading))
                    .setDismissible(false)
                    .show()
            roomViewModel.updateRoomInfo(title = name, roomPwd = pwd, roomDesc = desc, tagId = selectedTag?.id)
                    .observe(this, Observer {
                        view?.isClickable = true
                        LoadingDialogBuilder.showLoading(activity).dismiss()

                        // A null result falls into the success branch, which shows the success
                        // message and closes the activity.
                        if (it != null && !it.isSuccess) {
                            showToast(it.message)
                        } else {
                            showSuccessRes(R.string.update_success)
                            requireActivity().finish()
                        }
                    })
        }
    }

    /**
     * 是否相等或者都为空,避免两边是空情况出现
     */
    private fun isSameOrEmpty(s: String?, s1: String?): Boolean {
        // Treats null and "" as equal. For example, ("", null) returns true, while ("a", null)
        // falls through to s == s1 and returns false.
        return if (TextUtils.isEmpty(s) && TextUtils.isEmpty(s1)) {
            true
        } else s == s1
    }

    /**
     * Stateless listener that ignores selection-set changes. The chosen tag comes only from the
     * tag click listener.
     */
    private object EmptySelectListener : TagFlowLayout.OnSelectListener {
        override fun onSelected(selectSet: Set<Int?>?) {
            // do nothing...
        }
    }
}
