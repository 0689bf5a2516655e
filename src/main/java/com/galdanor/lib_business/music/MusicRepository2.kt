package com.galdanor.lib_business.music

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The music list kept in the database's `media` table (MediaDaoImpl behind `db.musicDao()`). The
 * list LiveData follows the table: every write re-runs the query until [release].
 */
class MusicRepository2(db: MiYinDatabase) {

    private val musicDao: MusicRepository = db.musicDao()

    private val disposables = CompositeDisposable()

    fun getMediaList(): LiveData<Resource<List<MediaItem>>> {
        val result = MutableLiveData<Resource<List<MediaItem>>>()
        result.value = Resource.loading(null)
        disposables.add(musicDao.rxQueryMediaList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    result.value = Resource.success(list)
                }, { e ->
                    LogUtils.logThrowable(e, e.message)
                    result.value = Resource.error(ErrorThrowable(e.message, ServiceResult.ERROR_CODE), null)
                }))
        return result
    }

    fun addMedia(media: MediaItem) {
        disposables.add(Completable.fromAction { musicDao.insertMedia(media) }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { e -> LogUtils.logThrowable(e, e.message) }))
    }

    /**
     * Stops following the table and drops pending writes.
     */
    fun release() {
        disposables.clear()
    }
}
