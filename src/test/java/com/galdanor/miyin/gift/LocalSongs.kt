/*
 * Fakes the device's music library. add writes a small file into the external Music folder and
 * records a Song in a shared list. install clears that list and registers Provider for the media
 * store authority. Provider's query builds a cursor from the list every time it is called, so
 * songs added after install are still returned. Only reads are answered; inserts return null and
 * delete and update return 0.
 */
package com.galdanor.miyin.gift

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's local songs: files in the Music folder, listed by the media store (a provider for
 * the `media` authority answering MediaStore.Audio queries, as the device's media scanner would).
 */
internal object LocalSongs {

    class Song(val id: Long, val title: String, val artist: String, val album: String, val durationMs: Long, val file: File)

    /**
     * Lives as long as the object, across tests in the same JVM, which is why install clears it.
     */
    val songs = ArrayList<Song>()

    /** Puts the song [title] on the device (a file in Music/) and answers it. */
    fun add(title: String, artist: String, durationMs: Long): Song {
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        /**
         * Each file holds 1024 bytes; a song with the same title overwrites the earlier file.
         */
        val file = File(dir, "$title.mp3").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        /**
         * The id is the list's size plus one, so it counts from 1 since the last install.
         */
        return Song(songs.size + 1L, title, artist, "Album of $artist", durationMs, file).also { songs.add(it) }
    }

    /** Makes the media store answer, with no songs until [add]. */
    fun install() {
        songs.clear()
        // Registering the provider after the clear means a query sees only the songs added from
        // now on.
        Robolectric.setupContentProvider(Provider::class.java, MediaStore.AUTHORITY)
    }

    class Provider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                           sortOrder: String?): Cursor {
            // A query with no projection gets just the _ID column.
            val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID)
            val cursor = MatrixCursor(columns)
            for (s in songs) {
                // Each row's values follow the order of the requested columns, and columns not
                // handled below are null.
                cursor.addRow(columns.map {
                    when (it) {
                        MediaStore.Audio.Media._ID -> s.id
                        MediaStore.Audio.Media.TITLE -> s.title
                        MediaStore.Audio.Media.ARTIST -> s.artist
                        MediaStore.Audio.Media.ALBUM -> s.album
                        MediaStore.Audio.Media.DURATION -> s.durationMs
                        MediaStore.Audio.Media.DATA -> s.file.absolutePath
                        else -> null
                    }
                })
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
