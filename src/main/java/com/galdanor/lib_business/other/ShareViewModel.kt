/*
 * Starts social-platform webpage shares and reports each outcome as a status code on one
 * MutableLiveData, which both share methods post to and return. shareRoom first finds the user to
 * show in three stages: the local cache with a fallback to the current room's host, then
 * userRepository.getUser, then fetchUserByUid. Only after that does it build the share, on the
 * main thread. shareH5 builds its share directly from a request. Because shareResult is shared, an
 * observer of either call also receives the outcome of later calls.
 */
package com.galdanor.lib_business.other

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.log.LogUtils
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.repository.UserRepository
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashMap

class ShareViewModel(private val userRepository: UserRepository) : BaseViewModel() {

    companion object

    private val roomLocalSource = RoomInfoCache.INSTANCE

    private val userCache = UserInfoCache.instance

    /**
     * Single result holder for every share call: 200 means success, 300 cancel and 400 failure,
     * including failure to resolve the user.
     */
    val shareResult = MutableLiveData<ShareResponse>()

    fun shareRoom(platForm: Platform, uid: Long, shareTitle: String, baseUrL: String): LiveData<ShareResponse> {

        Flowable.create<ServiceResult<User?>>({
            // Cached user for uid, or null; inside a room, a missing user is replaced by the room
            // host's uid, nick and avatar.
            var user = userRepository.userCache.getUser(uid)
            //如果在房间内
            roomLocalSource.room?.let { room ->
                if (user == null) {
                    //如果用户为空，则直接用主播的信息
                    user = User(room.uid, room.nick, room.avatar)
                }
            }
            // Emits SUCCESS even when user is still null, so the next stages decide whether a
            // remote lookup is needed.
            it.onNext(ServiceResult(ServiceResult.SUCCESS, "", user))
            it.onComplete()
        }, BackpressureStrategy.BUFFER).flatMap {
            // A cached or room-derived user with a nonzero uid is passed through; otherwise
            // userRepository.getUser is asked.
            if (it.data != null && it.data?.uid != 0L) {
                Flowable.just(it)
            } else {
                userRepository.getUser(uid)
            }
        }.flatMap {
            // fetchUserByUid is called only when the previous stage produced no user at all.
            if (it.data == null && (it.data?.uid ?: 0L) == 0L) {
                userRepository.fetchUserByUid(uid)
            } else {
                Flowable.just(it)
            }
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isSuccess) {
                        val data = it.data
                        val sp = Platform.ShareParams()
                        val site = "${data?.nick}正在房间<<${shareTitle}>>直播,跟着TA一起去寻觅属于你的声音吧"
                        // baseUrL is joined without a separator, so it needs a trailing slash;
                        // with currentUid 7 and uid 9 the query is shareUid=7&uid=9.
                        val url = baseUrL + "share/share_room.html?shareUid=${userRepository.userCache.currentUid}&uid=$uid"
                        sp.text = site
                        sp.title = "觅音，让声音交友零距离"
                        sp.imageUrl = data?.avatar
                        sp.site = site
                        sp.siteUrl = url
                        sp.titleUrl = url
                        sp.url = url
                        sp.shareType = Platform.SHARE_WEBPAGE

                        // Each listener call posts the outcome together with the resolved user's
                        // uid and nick.
                        platForm.platformActionListener = object : PlatformActionListener {
                            //分享成功
                            override fun onComplete(plat: Platform?, action: Int, res: HashMap<String, Any>?) {
                                LogUtils.logWarning("分享${data?.uid}--${data?.nick} 到平台 ${platForm.name}: 成功.....")
                                shareResult.setValue(ShareResponse(200, data?.uid, data?.nick))
                            }

                            //分享取消
                            override fun onCancel(plat: Platform?, action: Int) {
                                LogUtils.logWarning("分享${data?.uid}--${data?.nick} 到平台 ${platForm.name}: 取消.....")
                                shareResult.setValue(ShareResponse(300, data?.uid, data?.nick))
                            }

                            //分享失败
                            override fun onError(plat: Platform?, action: Int, t: Throwable?) {
                                LogUtils.logWarning("分享${data?.uid}--${data?.nick} 到平台 ${platForm.name}: 失败.....")
                                shareResult.setValue(ShareResponse(400, data?.uid, data?.nick))
                            }
                        }

                        platForm.share(sp)
                    } else {
                        LogUtils.logWarning("分享${uid} 到平台 ${platForm.name} 获取用户信息失败.....")
                        // A non-success lookup result yields status 400 with only the requested
                        // uid.
                        shareResult.setValue(ShareResponse(400, uid))
                    }
                }, {
                    it?.printStackTrace()
                    LogUtils.logWarning("分享${uid} 到平台 ${platForm.name} 获取用户信息异常.....")
                    // Any error in the lookup chain is also reported as 400 with the requested
                    // uid.
                    shareResult.setValue(ShareResponse(400, uid))
                })

        // Returned at once; the value arrives later, after the lookup and the platform callback.
        return shareResult
    }

    fun shareH5(request: ShareH5Request?, platform: Platform?): LiveData<ShareResponse> {
        // With a null request or platform nothing is shared or posted, and the returned LiveData
        // keeps whatever value it held.
        if (request != null && platform != null) {
            val sp = Platform.ShareParams()
            sp.text = request.desc
            sp.title = request.title
            sp.imageUrl = request.imgUrl
            sp.site = request.desc
            // showUrl gets ?shareUid= appended, so it is expected to carry no query string of its
            // own.
            sp.siteUrl = "${request.showUrl}?shareUid=${userCache.currentUid}"
            sp.titleUrl = "${request.showUrl}?shareUid=${userCache.currentUid}"
            sp.url = "${request.showUrl}?shareUid=${userCache.currentUid}"
            sp.shareType = Platform.SHARE_WEBPAGE
            platform.platformActionListener = object : PlatformActionListener {
                override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
                    LogUtils.logWarning("分享h5 到平台 ${platform.name}: 成功.....")
                    shareResult.setValue(ShareResponse(200))
                }

                override fun onCancel(platform: Platform, action: Int) {
                    LogUtils.logWarning("分享h5 到平台 ${platform.name}: 取消.....")
                    shareResult.setValue(ShareResponse(300))
                }

                override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                    LogUtils.logWarning("分享h5 到平台 ${platform.name}: 失败.....")
                    shareResult.setValue(ShareResponse(400))
                }
            }

            platform.share(sp)
        }

        return shareResult
    }

    /**
     * targetId and targetNick are filled only by shareRoom; shareH5 sends the status alone.
     */
    data class ShareResponse(val status: Int, val targetId: Long? = null, val targetNick: String? = null)

    data class ShareH5Request(val title: String = "",
                              val imgUrl: String = "",
                              val desc: String = "",
                              val showUrl: String = "")
}
