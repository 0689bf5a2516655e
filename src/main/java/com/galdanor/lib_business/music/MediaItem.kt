/*
 * Holds one music file's descriptive fields plus a mutable deleted flag, with value equality and
 * hashing over all seven fields so two instances with the same data compare equal.
 */
package com.galdanor.lib_business.music

/**
 * 音乐文件数据
 */
class MediaItem(val title: String?, val album: String?, val duration: Long?, val artist: String?,
                val localUri: String?,
                val id: Long?,
                var deleted : Boolean?){

    /**
     * Two items are equal only when every field matches, with null equal to null; since deleted is
     * a var, flipping it changes equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other is MediaItem) {
            return title == other.title &&
                    album == other.album &&
                    duration == other.duration &&
                    artist == other.artist &&
                    localUri == other.localUri &&
                    id == other.id &&
                    deleted == other.deleted
        }
        return false
    }

    /**
     * Folds each field with multiplier 31 and uses 0 for null, the same fields equals compares, so
     * an item whose fields are all null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (album?.hashCode() ?: 0)
        result = 31 * result + (duration?.hashCode() ?: 0)
        result = 31 * result + (artist?.hashCode() ?: 0)
        result = 31 * result + (localUri?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (deleted?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MediaVo(title=$title, album=$album, duration=$duration, artist=$artist, localUri=$localUri, id=$id, deleted=$deleted)"
    }


}
