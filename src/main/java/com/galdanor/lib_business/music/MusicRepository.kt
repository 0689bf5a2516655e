/*
 * Declares paged reactive querying of media items, by default offset 0 and limit 10, plus single
 * insert and delete.
 */
package com.galdanor.lib_business.music

import io.reactivex.Flowable

interface MusicRepository {
    fun rxQueryMediaList(offset: Int = 0, limit: Int = 10): Flowable<List<MediaItem>>

    fun insertMedia(media: MediaItem)

    fun deleteMedia(media: MediaItem)
}
