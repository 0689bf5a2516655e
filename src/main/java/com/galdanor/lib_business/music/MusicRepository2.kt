/*
 * getMediaList returns a LiveData that starts as loading. An RxJava chain then scans the media
 * store into the table through addLocalSongs and switches to the dao's query stream, posting each
 * emitted list on the main thread as success, or a single error Resource with ERROR_CODE. addMedia
 * inserts one item on the io scheduler. Every subscription is held in one CompositeDisposable,
 * which release clears.
 */
package com.galdanor.lib_business.music

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.provider.MediaStore
import cn.velrovo.utilscore.UtilsCore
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
 * list LiveData follows the table: every write re-runs the query until [release]. Asking for the
 * list first adds the device's local songs (MediaStore audio marked as music) to the table.
 */
class MusicRepository2(db: MiYinDatabase) {

    private val musicDao: MusicRepository = db.musicDao()

    /**
     * clear() disposes the held subscriptions but leaves the container usable, so getMediaList
     * still works after release.
     */
    private val disposables = CompositeDisposable()

    fun getMediaList(): LiveData<Resource<List<MediaItem>>> {
        val result = MutableLiveData<Resource<List<MediaItem>>>()
        // LiveData.setValue must be called on the main thread, so getMediaList has to be called
        // there.
        result.value = Resource.loading(null)
        // subscribeOn(io) applies to the whole upstream chain, so both the media-store scan and
        // the subscription to the query run on io; the query starts only after the scan completes.
        // observeOn then delivers the results on the main thread, where setValue is allowed.
        disposables.add(Completable.fromAction { addLocalSongs() }
                .subscribeOn(Schedulers.io())
                .andThen(musicDao.rxQueryMediaList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    result.value = Resource.success(list)
                }, { e ->
                    LogUtils.logThrowable(e, e.message)
                    // An error ends the stream, so the LiveData stays at error and stops following
                    // the table.
                    result.value = Resource.error(ErrorThrowable(e.message, ServiceResult.ERROR_CODE), null)
                }))
        return result
    }

    fun addMedia(media: MediaItem) {
        // A failed insert is only logged; the caller gets no result.
        disposables.add(Completable.fromAction { musicDao.insertMedia(media) }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { e -> LogUtils.logThrowable(e, e.message) }))
    }

    /** Puts every song of the device's media store (a local file) into the table. */
    private fun addLocalSongs() {
        val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA)
        // IS_MUSIC != 0 keeps songs and leaves out ringtones, alarms and notifications. A null
        // cursor makes the scan return without inserting anything, and the query still runs
        // afterwards.
        val cursor = UtilsCore.get().context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null) ?: return
        // use closes the cursor even if an insert throws; such an error then reaches
        // getMediaList's error path.
        cursor.use {
            while (it.moveToNext()) {
                // The cursor indexes follow the order of columns: 0 id, 1 title, 2 album, 3
                // duration, 4 artist, 5 data path. Here they are passed in the order title, album,
                // duration, artist, path, id, with false last.
                musicDao.insertMedia(MediaItem(it.getString(1), it.getString(2), it.getLong(3), it.getString(4),
                        it.getString(5), it.getLong(0), false))
            }
        }
    }

    /**
     * Stops following the table and drops pending writes.
     */
    fun release() {
        disposables.clear()
    }
}
