package com.galdanor.lib_business.user.ui

import android.annotation.SuppressLint
import android.arch.core.util.Function
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.repository.UserRepository
import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_business.user.vo.LinkedInfo
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.UserStatus
import com.galdanor.lib_business.user.vo.WalletInfo
import com.galdanor.lib_business.user.vo.body.FollowBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.base.lifecycle.SingleLiveEvent
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * 用户管理相关viewModel
 */
open class UserViewModel(
        private var userRepository: UserRepository,
        private var nimRepository: NimRepository) : BaseViewModel() {

    //账户信息
    private val accountLiveData = MutableLiveData<AccountInfo>()
    //用户信息
    private var userStatus = MutableLiveData<UserStatus>()
    //获取用户信息的结果
    private val userResult = MutableLiveData<Resource<User>>()

    private val userUpdate = MutableLiveData<User>()//用于触发更新用户信息

    private val switchedUserResult: MutableLiveData<Resource<User>>

    private val followRequest = MutableLiveData<FollowBody>()

    private var followResult: MutableLiveData<Resource<Any>>

    private val fansRequest = MutableLiveData<FollowBody>()

    //粉丝或关注列表
    private val fansList: MutableLiveData<Resource<List<User>>>
    //未读消息
    private val unreadCount = MutableLiveData<Int>()

    init {
        switchedUserResult = LiveDataTransformations.switchMap(userUpdate, object : Function<User, MutableLiveData<Resource<User>>> {
            override fun apply(input: User): MutableLiveData<Resource<User>> {
                val currentUser = UserInfoCache.instance.currentUser
                val uid = currentUser?.uid
                val memberId = currentUser?.memberId
                val ticket = UserInfoCache.instance.ticket
                val nick = if (input.nick == "") null else input.nick
                val avatar = if (input.avatar == "") null else input.avatar
                val userDesc = if (input.userDesc == "") null else input.userDesc
                val userVoice = if (input.userVoice == "") null else input.userVoice
                val hobby = if (input.hobby == "") null else input.hobby
                val birthStr = if (input.birthStr == "") null else input.birthStr
                val gender = if (input.gender == null || input.gender != 0) input.gender else null
                val request = userRepository.updateUser(uid, memberId, ticket, nick, avatar,
                        userDesc, userVoice, hobby, birthStr, gender)
                        .flatMap {
                            //将更新后的用户信息缓存并保存到数据库
                            if (it.isSuccess) {
                                if (currentUser != null && currentUser.uid != null && it.data != null) {
                                    userRepository.cacheUser(currentUser.uid, it.data)
                                    userRepository.saveUserToDb(it.data)
                                    UserInfoCache.instance.userLiveData.postValue(it.data)
                                }
                            }
                            Flowable.just(it)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                return executeRequestReturnMutableLiveData(request)
            }
        })

        followResult = LiveDataTransformations.switchMap(followRequest, object : Function<FollowBody, MutableLiveData<Resource<Any>>> {
            override fun apply(input: FollowBody): MutableLiveData<Resource<Any>> {
                return executeRequestReturnMutableLiveData(userRepository.follow(input.uid, input.idolUid,
                        input.type, UserInfoCache.instance.ticket))
            }
        })

        fansList = LiveDataTransformations.switchMap(fansRequest, object : Function<FollowBody, MutableLiveData<Resource<List<User>>>> {
            override fun apply(input: FollowBody?): MutableLiveData<Resource<List<User>>> {
                if (input != null && input.isFans) {
                    return executeRequestReturnMutableLiveData(userRepository.getFanList(UserInfoCache.instance.currentUid, input.pageNo, input.pageSize), input.pageNo)
                } else {
                    return executeRequestReturnMutableLiveData(userRepository.getAttentionList(UserInfoCache.instance.currentUid, input!!.pageNo, input!!.pageSize), input!!.pageNo)
                }
            }
        })
    }

    protected fun getUserStatus(): MutableLiveData<UserStatus> {
        return userStatus
    }

    /**
     * 获取用户信息的结果
     */
    fun getUserResult(): MutableLiveData<Resource<User>> {
        return userResult
    }

    /**
     * 获取当前登录的账号信息
     */
    val accountInfo: MutableLiveData<AccountInfo>
        @SuppressLint("CheckResult") get() {
            val result = MutableLiveData<AccountInfo>()
            userRepository.accountInfo
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result.setValue(it) }

            return result
        }

    /**
     * 获取用户状态
     */
    fun getStatusLiveData(): MutableLiveData<UserStatus> {
        return userStatus
    }

    /**
     * 获取当前用户信息
     */
    fun getCurrentUser(): LiveData<User> {
        return UserInfoCache.instance.userLiveData
    }

    /**
     * 获取当前用户的钱包信息
     */
    fun getWallet(): LiveData<WalletInfo> {
        return UserInfoCache.instance.walletLiveData
    }

    /**
     * 通过接口判断是否绑定手机号
     */
    @SuppressLint("CheckResult")
    fun imLogin(): LiveData<Resource<Any>> {
        val loginResource = MutableLiveData<Resource<Any>>()
        loginResource.setValue(Resource.loading(Any()))
        userRepository.checkBindPhone(UserInfoCache.instance.currentUid,
                UserInfoCache.instance.ticket)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it != null && it.isSuccess) {
                        loginResource.setValue(Resource.success(Any()))

                    } else {
                        loginResource.setValue(Resource.error(ErrorThrowable(it?.message, it?.code!!), Any()))
                    }
                }, Consumer {
                    loginResource.setValue(Resource.error(ErrorThrowable(it?.message, 0), Any()))
                    it?.printStackTrace()
                })
        return loginResource

    }

    /**
     * 重新获取当前账号的用户信息并更新缓存
     */
    @SuppressLint("CheckResult")
    fun refreshAccount() {
        userRepository.accountInfo
                .flatMap { accountInfo ->
                    userRepository.getUser(accountInfo.uid)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { userServiceResult ->
                    userRepository.cacheUser(userServiceResult.data?.uid, userServiceResult.data)
                    UserInfoCache.instance.userLiveData.value = userServiceResult.data
                }
    }

    /**
     * 获取用户状态
     */
    @SuppressLint("CheckResult")
    fun loadUserStatus(): MutableLiveData<UserStatus> {
        userRepository.accountInfo
                .flatMap { accountInfo ->
                    userRepository.fetchUserByUid(accountInfo.uid)
                }
                .flatMap { t ->
                    if (t.isSuccess) {
                        userRepository.cacheUser(t.data?.uid, t.data)
                        userRepository.saveUserToDb(t.data)
                        Flowable.just(t.data)
                    } else {
                        val throwable = ErrorThrowable(t.message, t.code!!)
                        userStatus.postValue(UserStatus.printError(throwable))
                        Flowable.error(ErrorThrowable(throwable))
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user ->
                    userStatus.setValue(UserStatus.success(user))
                    UserInfoCache.instance.userLiveData.value = user

                }
        return userStatus
    }

    /**
     * 获取用户信息
     */
    @SuppressLint("CheckResult")
    fun getUserByUid(uid: Long?, refresh: Boolean = false): MutableLiveData<Resource<User>> {

        if (uid == null) {
            return userResult
        }

        userResult.setValue(Resource.loading(null))
        val userCache = userRepository.userCache.getUser(uid)
        if (userCache != null && !refresh) {
            userResult.setValue(Resource.success(userCache))
        } else {
            userRepository.getUser(uid)
                    .flatMap { t ->
                        if (isProfileComplete(t.data) && !refresh) {
                            Flowable.just(ServiceResult<User>(ServiceResult.SUCCESS, null, t.data))
                        } else {
                            userRepository.fetchUserByUid(uid)
                        }
                    }
                    .map { t ->
                        if (t.isSuccess) {
                            if (t.data?.uid == UserInfoCache.instance.currentUid) {
                                UserInfoCache.instance.userLiveData.postValue(t.data)
                            }
                            userRepository.cacheUser(uid, t.data)
                            userRepository.saveUserToDb(t.data)
                            userResult.postValue(Resource.success(t.data))
                        } else {
                            val throwable = ErrorThrowable(t.message, t.code!!)
                            userResult.postValue(Resource.error(throwable, null))

                        }
                        t.data
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { t ->
                        t?.printStackTrace()
                        userResult.setValue(Resource.error(ErrorThrowable("获取个人信息失败", 0), null))
                    })
        }

        return userResult
    }

    /**
     * 获得关联登录的状态
     */
    fun getLinkedInfo(): MutableLiveData<LinkedInfo> {
        return LinkedInfoLiveData.instance
    }


    /**
     * 更新IM登录状态
     */
    fun updateImLoginState() {
        val value = userStatus.value
        val user = value?.user
        val linkedInfo = LinkedInfoLiveData.instance.value
        if (linkedInfo != null && !TextUtils.isEmpty(user?.nick)) {
            linkedInfo!!.isImLogin = !TextUtils.isEmpty(user?.nick) && nimRepository.isLoggedIn()
            LinkedInfoLiveData.instance.setValue(null)
        }
    }

    /**
     * 获取钱包信息
     */
    @SuppressLint("CheckResult")
    fun getWalletInfo(): SingleLiveEvent<WalletInfo> {
        val uid = UserInfoCache.instance.currentUid
        val ticket = UserInfoCache.instance.ticket
        val result = SingleLiveEvent<WalletInfo>()
        if (uid != null && ticket != null) {
            userRepository.getWalletInfo(uid!!.toLong(), ticket)
                    .subscribe { result.postValue(it) }
        }
        return result
    }

    /**
     * 刷新钱包信息
     */
    fun refreshWallet() {
        val uid = UserInfoCache.instance.currentUid
        val ticket = UserInfoCache.instance.ticket
        if (uid != null && ticket != null) {
            userRepository.getWalletInfo(uid!!.toLong(), ticket)
                    .subscribe()
        }
    }

    private fun isProfileComplete(user: User?): Boolean {
        return user != null && !TextUtils.isEmpty(user.nick) && !TextUtils.isEmpty(user.avatar)
    }

    /**
     * 获取更新用户信息的结果
     */
    fun getSwitchedUserResult(): MutableLiveData<Resource<User>> {
        return switchedUserResult
    }

    /**
     * 更新用户信息
     */
    fun updateUser(user: User) {
        userUpdate.value = user
    }

    fun isFollowing(uid: Long?, idolUid: Long?): LiveData<Resource<Boolean>> {
        return executeRequestReturnLiveData(userRepository.isFollow(uid, idolUid))
    }

    fun getFollowResult(): MutableLiveData<Resource<Any>> {
        return followResult
    }

    /**
     * 关注或取消关注
     */
    fun follow(uid: Long?, idolUid: Long?, type: Int) {
        followRequest.setValue(FollowBody(uid, idolUid, type))
    }

    /**
     * 获取粉丝或关注列表
     */
    fun getFansList(): MutableLiveData<Resource<List<User>>> {
        return fansList
    }

    /**
     * 提交获取粉丝或关注列表的请求
     */
    fun submitFollowQuery(followBody: FollowBody) {
        fansRequest.setValue(followBody)
    }

    /**
     * 获取未读的消息数
     */
    fun getUnreadCount(): MutableLiveData<Int> {
        return unreadCount
    }

    /**
     * 加载未读的消息数
     */
    @SuppressLint("CheckResult")
    fun loadUnreadCount() {
        userRepository.isNewUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { userServiceResult ->
                    unreadCount.setValue(userServiceResult.data)
                }
    }


}
