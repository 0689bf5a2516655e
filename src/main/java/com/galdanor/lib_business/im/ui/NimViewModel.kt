/*
 * Exposes IM operations to the UI as LiveData: blacklist queries and changes go through
 * NimRepository, and room events come from the shared ChatRoomManager. loadFriendInfos builds its
 * own LiveData, which starts in the loading state and is updated on the main thread. The add and
 * remove calls delegate to executeRequestReturnLiveData.
 */
package com.galdanor.lib_business.im.ui

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.user.repository.UserRepository
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.android.schedulers.AndroidSchedulers

class NimViewModel constructor(private val nimRepository: NimRepository, private val userRepository: UserRepository) : BaseViewModel() {

    fun loadFriendInfos(): LiveData<Resource<List<NimUserInfo>>> {
        val friendInfos: MutableLiveData<Resource<List<NimUserInfo>>> = MutableLiveData()
        friendInfos.value = Resource.loading(null)

        // A successful response's data becomes the success value; an unsuccessful one has its
        // message and code mapped into an ErrorThrowable.
        nimRepository.fetchBlacklist().observeOn(AndroidSchedulers.mainThread()).subscribe({

            if (it != null && it.isSuccess) {
                friendInfos.value = Resource.success(it.data)
            } else {
                friendInfos.value = Resource.error(ErrorThrowable(it?.message, it.code!!), null)
            }
        }, {
            // A stream error carries no server code, so 0 is used.
            friendInfos.value = Resource.error(ErrorThrowable(it?.message, 0), null)
            it?.printStackTrace()
        })

        return friendInfos
    }

    fun addToBlackList(uid: Long?): LiveData<Resource<Void>> {
        return executeRequestReturnLiveData(nimRepository.addToBlacklist(uid))
    }

    fun removeFromBlackList(uid: Long?): LiveData<Resource<Void>> {
        return executeRequestReturnLiveData(nimRepository.removeFromBlacklist(uid))
    }

    /**
     * Returns the shared LiveData itself, so every caller observes the same events.
     */
    fun getRoomEvents(): MutableLiveData<RoomEvent> {
        return ChatRoomManager.instance.roomEvents
    }
}
