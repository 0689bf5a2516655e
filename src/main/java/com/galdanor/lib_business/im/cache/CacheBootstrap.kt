/*
 * Rebuilds the friend cache from the SDK, either directly or on an RxJava io thread, and only when
 * the session options enable caching; the cache is cleared first so stale accounts do not survive
 * a reload.
 */
package com.galdanor.lib_business.im.cache

import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.im.ImSession
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

class CacheBootstrap() {
    companion object Loader {
        fun buildAsync() {
            // The block never emits or completes, so it runs only for its side effects when
            // subscribed.
            Flowable.create<Any>({
                this.rebuild()
                LogUtils.log("build data cache completed")
            }, BackpressureStrategy.BUFFER).
                    subscribeOn(Schedulers.io()).subscribe()
        }

        fun rebuild() {
            clearIfEnabled()
            if (ImSession.getInstance().getOptions()?.cacheEnabled!!) {
                FriendCache.getInstance().loadFriends()
            }
        }

        fun clearIfEnabled() {
            if (ImSession.getInstance().getOptions()?.cacheEnabled!!) {
                FriendCache.getInstance().clear()
            }
        }
    }
}
