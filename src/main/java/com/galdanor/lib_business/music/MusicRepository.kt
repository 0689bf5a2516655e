package com.galdanor.lib_business.music

import io.reactivex.g

interface MusicRepository {
    /**
     * Paging starts at offset 0 with 10 items unless other values are given.
     */
    fun rxQueryMediaList(offset: Int = 0, limit: Int = 10): g<List<MediaItem>>

    fun insertMedia(media: MediaItem)

    fun deleteMedia(media: MediaItem)
}
