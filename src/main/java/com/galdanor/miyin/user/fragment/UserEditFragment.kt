/*
 * Lets the user edit their profile: nickname, hobby, description, birth date, gender, avatar and a
 * horizontal photo list. Image picks are launched through Matisse and come back in
 * onActivityResult, which hands the chosen path to FileViewModel. Upload, delete and update
 * outcomes then arrive through LiveData observers registered in onViewCreated, which drive a
 * loading dialog, toasts and the photo list. The loaded User is kept as the baseline, and local
 * fields hold the edited avatar, birth and gender until submitProfile compares them with it and
 * sends a new User to UserViewModel. onPause clears the result LiveData so stale outcomes are not
 * shown again.
 */
package com.galdanor.miyin.user.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.DateUtils
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.user.ui.FileViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.GlideImageEngine
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.requireView
import com.galdanor.miyin.user.adapter.PhotoAdapter
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.util.Calendar

/**
 * Implements View.OnClickListener so the age and gender views registered at the end of
 * onViewCreated share one onClick dispatcher.
 */
class UserEditFragment : BaseFragment(), View.OnClickListener {
    companion object {
        private const val TAG = "y"

        /**
         * Exposes the private TAG constant to callers outside the class.
         */
        val tag: String
            get() = TAG


        /**
         * A new instance of UserEditFragment.
         */
        fun newInstance(): UserEditFragment = UserEditFragment()
    }

    private var userId: Long = 0
    private lateinit var fileViewModel: FileViewModel
    private lateinit var userViewModel: UserViewModel
    private lateinit var photoAdapter: PhotoAdapter
    /**
     * Last user delivered by getCurrentUser; it is null until the first load, and submitProfile
     * does nothing while it is null.
     */
    private var user: User? = null
    /**
     * Avatar URL to submit: set from the loaded user and replaced when a thumbnail upload
     * finishes, so a new avatar shows up as a difference in submitProfile.
     */
    private var avatarUrl: String? = null
    /**
     * Birth date as display text: an empty string when the user has none, otherwise the formatted
     * stored date or the text chosen in the date picker.
     */
    private var birth: String? = null
    /**
     * Gender code to submit: 1 for man, 2 for female, and 0 when unset or when the loaded value is
     * null.
     */
    private var gender: Int = 0

    /**
     * Request code used by the photo-list add entry; onActivityResult sends its path to
     * setPhotoPath.
     */
    private val REQUEST_AVATAR = 23
    /**
     * Request code used by the avatar label; onActivityResult sends its path to setThumbnailPath.
     */
    private val REQUEST_PHOTO = 24

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are obtained here so the lateinit fields are set before onViewCreated
        // registers observers and before onPause clears them.
        fileViewModel =
            getActivityViewModel(FileViewModel::class.java)
        userViewModel =
            getActivityViewModel(UserViewModel::class.java)
    }

    override fun onPause() {
        super.onPause()
        //这里将上传、删除和更新的结果状态都重置一下
        fileViewModel.photoResult.setValue(null)
        fileViewModel.photoUploadResult.setValue(null)
        userViewModel.getSwitchedUserResult().setValue(null)
        fileViewModel.thumbnailResult.setValue(null)

    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null when no inflater is supplied.
        return inflater?.inflate(R.layout.fragment_user_edit, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the observers below, because the current-user observer writes into
        // photoAdapter, a lateinit field assigned here.
        initPhotoList()

        //选择头像
        requireView().findViewById<TextView>(R.id.tv_user_avatar_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    StatService.onEvent(
                        activity,
                        "user_edit_avatar",
                        "user_edit_avatar", 1
                    )

                    // Single-image pick under REQUEST_PHOTO, so the chosen path goes to
                    // setThumbnailPath.
                    launchImagePicker(1, REQUEST_PHOTO)
                }
            })


        //获取个人中心
        //get user info
        userViewModel.loadUserStatus()
        // Refills every field from the loaded user and resets avatarUrl, gender and birth, so any
        // unsaved choice for those is overwritten each time a new value arrives.
        userViewModel.getCurrentUser().observe(this, object : Observer<User> {
            override fun onChanged(it: User?) {
                user = it
                if (it != null) {
                    avatarUrl = user?.avatar
                    // A null gender is stored as 0, which isSameValue treats as equal to null.
                    gender = it.gender ?: 0
                    // Null and 0 both mean no birth date and become an empty string, matching the
                    // baseline built in submitProfile.
                    birth =
                            if (it.birth == null || it.birth == 0L) ""
                            else DateUtils.formatDate(it.birth)
                    requireView().findViewById<TextView>(R.id.tv_user_gender).text =
                            when (it.gender) {
                                1 -> {
                                    getString(R.string.gender_man)
                                }
                                2 -> {
                                    getString(R.string.gender_female)
                                }

                                else -> ""
                            }
                    requireView().findViewById<TextView>(R.id.tv_user_age).text = birth
                    requireView().findViewById<EditText>(R.id.et_user_hobby).setText(it.hobby)
                    requireView().findViewById<EditText>(R.id.et_user_nick).setText(it.nick)
                    // Puts the cursor after the last character of the nickname; a missing nickname
                    // gives position 0.
                    requireView().findViewById<EditText>(R.id.et_user_nick)
                        .setSelection(it.nick?.length ?: 0)
                    requireView().findViewById<EditText>(R.id.et_user_nick).requestFocus()
                    requireView().findViewById<EditText>(R.id.et_user_desc).setText(it.userDesc)
                    // Requests an 80x80 resized avatar URL and crops it to a circle, showing the
                    // default image while loading and on error.
                    MiYinGlide.with(this@UserEditFragment)
                        .load(ImageLoader2.resizeUrl(it.avatar, 80, 80))
                        .error(R.drawable.ic_default_img)
                        .placeholder(R.drawable.ic_default_img)
                        .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                        .into(requireView().findViewById<ImageView>(R.id.iv_user_avatar))
                    // An empty or null photo list leaves the adapter as it is.
                    if (!CollectionUtils.isEmpty(it.photos)) {
                        val data = photoAdapter.getData()
                        // The list is rebuilt in place only when the adapter's data is a non-empty
                        // ArrayList.
                        if (!data.isEmpty() && data is ArrayList)
                            data.apply {
                                // Index 0 holds the add entry placed by initPhotoList; it is kept
                                // and the user's photos follow it, so three photos give a list of
                                // four.
                                val addItem = data.get(0)
                                data.clear()
                                data.add(addItem)
                                data.addAll(it.photos!!)
                                photoAdapter.notifyDataSetChanged()
                            }
                    }
                }
            }

        })


        //添加照片上传进度监听
        fileViewModel.photoUploadResult.observe(this, object : Observer<Resource<UserPhotoVo>> {
            // Observer for photo-list uploads: LOADING opens a non-dismissible progress dialog,
            // and only a finished upload or a failure closes it.
            override fun onChanged(resource: Resource<UserPhotoVo>?) {
                when (resource?.status) {
                    Status.LOADING -> {
                        //开启进度条
                        LoadingDialogBuilder.showLoading(activity)
                            .setMessage(getString(R.string.uploading))
                            .setDismissible(false)
                            .show()
                    }
                    // A SUCCESS with progress below 100 or without a URL counts as an interim
                    // report: it is only logged, and the dialog stays open.
                    Status.SUCCESS -> {
                        //进度为100且有照片地址时才算上传成功
                        if (resource.data?.uploadProgress == 100 && !resource.data?.photoUrl.isNullOrBlank()) {
                            //重新获取用户信息以刷新照片列表
                            userViewModel.loadUserStatus()
                            LogUtils.log("上传成功" + resource.data)
                            //提示上传成功
                            showSuccessRes(R.string.upload_success)
                            //关闭进度条
                            LoadingDialogBuilder.showLoading(activity).dismiss()
                        } else {
                            LogUtils.log("上传进度监听" + resource.data?.uploadProgress)
                        }


                    }
                    // A failure logs the error and its code, shows the upload_fail toast, then
                    // closes the dialog opened for LOADING.
                    Status.FAILED -> {
                        //失败提示
                        LogUtils.log("上传失败" + resource.throwable + " " + resource.throwable?.code)
                        showToastRes(R.string.upload_fail)
                        //关闭进度条
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                    }
                    else -> {}
                }
            }

        })
        //删除结果
        fileViewModel.photoResult.observe(this, object : Observer<Resource<Long?>> {
            // Handles the outcome of a delete requested through setPhotoId; the code treats
            // resource.data as the id of the removed photo.
            override fun onChanged(resource: Resource<Long?>?) {

                if (resource?.status == Status.SUCCESS) {
                    showSuccessRes(R.string.delete_success)
                    //从列表删除成功
                    val data = photoAdapter.getData()
                    // More than one entry means at least one photo besides the add entry; walking
                    // with a ListIterator lets each matching entry be removed during the loop
                    // without a ConcurrentModificationException.
                    if (data.size > 1 && data is ArrayList) {
                        data.apply {
                            var listIterator = data.listIterator()
                            while (listIterator.hasNext()) {
                                val next = listIterator.next()
                                if (next.id == resource.data) {
                                    listIterator.remove()
                                }
                            }
                            photoAdapter.notifyDataSetChanged()
                        }

                    }
                } else if (resource?.status == Status.FAILED) {
                    showSuccessRes(R.string.delete_fail)
                }
            }

        })

        //更新结果监听
        userViewModel.getSwitchedUserResult().observe(this, object : Observer<Resource<User>> {
            // Shows the state of profile updates: LOADING opens a progress dialog, and SUCCESS or
            // FAILED closes it before showing a message.
            override fun onChanged(resource: Resource<User>?) {
                when (resource?.status) {
                    Status.LOADING -> {
                        LoadingDialogBuilder.showLoading(activity)
                            .setMessage(getString(R.string.updateing))
                            .setDismissible(false)
                            .show()
                    }
                    Status.SUCCESS -> {
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        showSuccessRes(R.string.update_success)
                    }
                    Status.FAILED -> {
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        // A failure carrying ServiceResult.ERROR_CODE gets a fixed message; any
                        // other failure shows the throwable's own message as a long toast.
                        if (resource.throwable != null && resource.throwable?.code == ServiceResult.ERROR_CODE) {
                            showToastRes(R.string.update_failed_text)
                            return
                        }
                        showLongToast(resource.throwable?.message)
                    }
                    else -> {}
                }
            }
        })



        //上传头像的观察者
        fileViewModel.thumbnailResult.observe(this, object : Observer<Resource<UserPhotoVo>> {
            // Follows the same steps as the photo-upload observer, but a finished upload replaces
            // avatarUrl and redraws the avatar instead of reloading the user, so the new URL is
            // held locally until submitProfile sends it.
            override fun onChanged(resource: Resource<UserPhotoVo>?) {
                when (resource?.status) {
                    Status.LOADING -> {
                        //开启进度条
                        LoadingDialogBuilder.showLoading(activity)
                            .setMessage(getString(R.string.uploading))
                            .setDismissible(false)
                            .show()
                    }
                    Status.SUCCESS -> {
                        //进度为100且有照片地址时才算上传成功
                        if (resource.data?.uploadProgress == 100 && !resource.data?.photoUrl.isNullOrBlank()) {
                            LogUtils.log("上传成功" + resource.data)
                            //显示新头像
                            avatarUrl = resource.data?.photoUrl
                            // Uses the same 80x80 circular rendering as the loaded avatar.
                            MiYinGlide.with(this@UserEditFragment)
                                .load(ImageLoader2.resizeUrl(avatarUrl, 80, 80))
                                .error(R.drawable.ic_default_img)
                                .placeholder(R.drawable.ic_default_img)
                                .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                                .into(requireView().findViewById<ImageView>(R.id.iv_user_avatar))
                            //关闭进度条
                            LoadingDialogBuilder.showLoading(activity).dismiss()
                        } else {
                            LogUtils.log("上传进度监听" + resource.data?.uploadProgress)
                        }


                    }
                    Status.FAILED -> {
                        //失败提示
                        LogUtils.log("上传失败" + resource.throwable + " " + resource.throwable?.code)
                        showToastRes(R.string.upload_fail)
                        //关闭进度条
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                    }
                    else -> {}
                }
            }
        })





        // All four age and gender views route to this fragment's onClick, which opens the matching
        // picker.
        requireView().findViewById<TextView>(R.id.tv_user_age).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_user_age_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_user_gender).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_user_gender_text).setOnClickListener(this)

    }

    /**
     * Sets up the horizontal photo strip with a single add entry and wires two click paths: the
     * add entry opens the picker, and tapping a photo requests its deletion.
     */
    private fun initPhotoList() {
        requireView().findViewById<RecyclerView>(R.id.user_photo_list).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        photoAdapter = PhotoAdapter(
            userId, MiYinGlide.with(
                this
            ), true
        )
        requireView().findViewById<RecyclerView>(R.id.user_photo_list).adapter = photoAdapter
        //先放入添加照片的条目
        val photos = ArrayList<UserPhotoVo>()
        // The add entry has id 0, an empty URL and the ADD_ITEM type; the user observer keeps
        // whatever sits at index 0 when it refills the list.
        photos.add(UserPhotoVo(0L, "", UserPhotoVo.Companion.ADD_ITEM))
        photoAdapter.setData(photos)
        photoAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener<UserPhotoVo> {
            override fun onItemClick(userPhotoVo: UserPhotoVo?, position: Int) {
                //判断添加个数
                // 空的说明添加条目
                if (userPhotoVo == null) {
                    //如果等于7则添加照片 如果大于7个显示超出
                    val size = user?.photos?.size ?: 0
                    // The count comes from the loaded user, not from the adapter: 8 or more photos
                    // shows the limit error, and 7 or fewer opens the picker.
                    if (size > 7) {
                        showErrorRes(R.string.user_photo_max_select)
                        return
                    }
                    // Analytics attribute that marks this tap as an add.
                    val map = HashMap<String, String>(1)
                    map.put("option", "add")
                    StatService.onEvent(
                        activity,
                        "user_edit_photo",
                        "user_edit_photo", 1, map
                    )

                    launchImagePicker(1, REQUEST_AVATAR)
                }
            }

        })
        photoAdapter.setOnItemClickListener(object : PhotoAdapter.OnPhotoClickListener {
            override fun onPhotoClick(userPhotoVo: UserPhotoVo?, position: Int) {

                val map = HashMap<String, String>(1)
                map.put("option", "delete")
                StatService.onEvent(
                    activity,
                    "user_edit_photo",
                    "user_edit_photo", 1, map
                )
                if (userPhotoVo == null) {
                    return
                }
                // Setting the photo id on the file view model is how deletion is requested; the result
                // arrives on photoResult. The analytics event above fires even when the item is
                // null.
                fileViewModel.setPhotoId(userPhotoVo.id)
            }

        })
    }

    /**
     * Opens Matisse for images only, limited to count selections, with the grid cell size taken
     * from user_photo_size and Glide drawing thumbnails; the picks come back to onActivityResult
     * under requestCode.
     */
    private fun launchImagePicker(count: Int, requestCode: Int) {
        Matisse.from(this)
            .choose(MimeType.ofImage(), false)
            .countable(true)
            .maxSelectable(count)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.user_photo_size))
            .restrictOrientation(-1)
            .thumbnailScale(0.85f)
            .imageEngine(GlideImageEngine())
            .forResult(requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored; Matisse.obtainPathResult reads the chosen file paths from
        // the result intent.
        if (resultCode == Activity.RESULT_OK) {
            val path = Matisse.obtainPathResult(data)

            if (requestCode == REQUEST_AVATAR) {
                // Only the first path is used; both launches pass a count of 1.
                fileViewModel.setPhotoPath(path[0])
            } else if (requestCode == REQUEST_PHOTO) {
                fileViewModel.setThumbnailPath(path[0])
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Compares each editable value with the loaded user and, if any differs, sends a new User
     * holding all current values to updateUser; nothing happens before a user has loaded.
     */
    fun submitProfile() {
        val currentUser = user ?: return
        val nick = requireView().findViewById<EditText>(R.id.et_user_nick).text.toString().trim()
        val hobby = requireView().findViewById<EditText>(R.id.et_user_hobby).text.toString().trim()
        val desc = requireView().findViewById<EditText>(R.id.et_user_desc).text.toString().trim()
        // Empty and missing values count as equal, so clearing a field that was already absent is
        // not a change.
        val isSameNick = isSameText(nick, currentUser.nick)
        val isSameDesc = isSameText(desc, currentUser.userDesc)
        val isSameAvatar = isSameText(avatarUrl, currentUser.avatar)
        val isSameHobby = isSameText(hobby, currentUser.hobby)
        // The baseline birth is built the same way as in the user observer, so a date left
        // untouched compares equal.
        val isSameBirth = isSameText(
            this.birth, if (currentUser.birth == null || currentUser.birth == 0L)
                ""
            else DateUtils.formatDate(currentUser.birth)
        )
        val isSameGender = isSameValue(this.gender, currentUser.gender)
        if (isSameNick
            && isSameDesc
            && isSameAvatar
            && isSameHobby
            && isSameBirth
            && isSameGender
        ) {
            // Nothing changed: shows no_update and skips the request.
            showErrorRes(R.string.no_update)
            return
        }

        // Birth goes out as the birthStr text rather than the numeric birth of the loaded user.
        val user = User(
            nick = nick,
            avatar = avatarUrl,
            gender = gender,
            birthStr = birth,
            userDesc = desc,
            hobby = hobby
        )
        userViewModel.updateUser(user)

    }

    /**
     * Treats null and "" as the same: (null, "") is true and ("a", null) is false; otherwise it is
     * plain equality.
     */
    private fun isSameText(a: String?, b: String?): Boolean {
        if (TextUtils.isEmpty(a) && TextUtils.isEmpty(b)) {
            return true
        }
        if (a == b) {
            return true
        }
        return false
    }

    /**
     * Treats null and 0 as the same unset value: (0, null) is true while (1, 2) is false.
     */
    private fun isSameValue(a: Int?, b: Int?): Boolean {
        if (a == null && b == a) {
            return true
        }
        if ((a == null || a == 0) && (b == null || b == 0)) {
            return true
        }
        if (a == b) {
            return true
        }
        return false
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // The picker opens on the year 1998 with today's month and day.
            R.id.tv_user_age, R.id.tv_user_age_text -> {
                DatePickerDialog(
                    activity,
                    0,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(
                            view: DatePicker?,
                            year: Int,
                            month: Int,
                            dayOfMonth: Int
                        ) {
                            // The month is 0-based, so 1 is added, and single digits get a leading
                            // zero: month index 8 becomes "09" and day 5 becomes "05".
                            var monString = "" + (month + 1)
                            if (month + 1 < 10) {
                                monString = "0" + monString
                            }
                            var dString = "" + (dayOfMonth)
                            if (dayOfMonth < 10) {
                                dString = "0" + dString
                            }
                            // Stored as year-month-day text; it only reaches the server when
                            // submitProfile runs.
                            birth = "$year-$monString-$dString"
                            requireView().findViewById<TextView>(R.id.tv_user_age).text = birth
                        }
                    },
                    1998,
                    Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                ).show()
            }
            R.id.tv_user_gender_text, R.id.tv_user_gender -> {
                // Bottom sheet with man, female and cancel options; the first two set the gender
                // code and label, then close the sheet.
                BaseBottomSheetDialog(requireActivity())
                    .apply {
                        val view = LayoutInflater.from(activity)
                            .inflate(R.layout.dialog_bottom_gender, null, false)
                        view.findViewById<TextView>(R.id.tv_gender_man).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                requireView().findViewById<TextView>(R.id.tv_user_gender).text =
                                    getString(R.string.gender_man)
                                gender = 1
                                dismiss()
                            }
                        })
                        view.findViewById<TextView>(R.id.tv_gender_female)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    requireView().findViewById<TextView>(R.id.tv_user_gender).text =
                                        getString(R.string.gender_female)
                                    gender = 2
                                    dismiss()
                                }
                            })
                        // Cancel closes the sheet without changing gender.
                        view.findViewById<TextView>(R.id.tv_dialog_cancel)
                            .setOnClickListener(DismissDialogListener(this))
                        setContentView(view)
                    }
                    .show()
            }
            else -> {
            }
        }
    }


}
