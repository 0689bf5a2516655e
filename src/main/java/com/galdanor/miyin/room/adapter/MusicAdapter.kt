/*
 * Lists media items with a position counted from one, title, duration, artist and a divider, and
 * passes row taps and close-icon taps to two optional listeners. setMusics replaces the whole list
 * and then refreshes everything. Each bind attaches both click listeners again, holding the item
 * found at that position.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.util.TimeUtils
import com.galdanor.lib_business.music.MediaItem
import com.galdanor.miyin.R

class MusicAdapter : RecyclerView.Adapter<MusicAdapter.MusicViewHolder>() {

    private var musicList: ArrayList<MediaItem> = arrayListOf()

    var itemClickListener: OnMusicSelectListener? = null

    var closeListener: OnMusicPlayRequestListener? = null


    fun getMusics(): ArrayList<MediaItem> {
        return musicList
    }

    /**
     * Null empties the current list in place. Otherwise the adapter takes the given object itself,
     * so getMusics returns it and the caller's later changes show here. A non-null value must be
     * an ArrayList for the cast to succeed.
     */
    fun setMusics(value: List<MediaItem>?) {
        if (value == null) {
            musicList.clear()
        } else {
            musicList = value as ArrayList<MediaItem>
        }
        notifyDataSetChanged()
    }


    interface OnMusicSelectListener {
        fun onMusicSelected(music: MediaItem)
    }

    interface OnMusicPlayRequestListener {
        fun onMusicRemoved(music: MediaItem)
    }

    class MusicViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvMusicPosition = view.findViewById<TextView>(R.id.tv_music_position)
        private val tvTitle = view.findViewById<TextView>(R.id.tv_music_title)
        private val tvDuration = view.findViewById<TextView>(R.id.tv_music_duration)
        private val viewline = view.findViewById<View>(R.id.view_line)
        val closeIcon = view.findViewById<ImageView>(R.id.iv_music_close)
        private val tvMusicAuthor = view.findViewById<TextView>(R.id.tv_music_author)

        companion object MusicViewHolderFactory {

            fun create(parent: ViewGroup?): MusicViewHolder {
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_music, parent, false)
                return MusicViewHolder(view)
            }
        }

        fun bindMusic(music: MediaItem?, position: Int, count: Int) {

            // The index shown starts at one, so index 0 prints 1.
            tvMusicPosition.text = (position + 1).toString()

            tvTitle.text = music?.title

            // The item and its duration must not be null here; the duration is formatted with the
            // "min:sec" pattern.
            tvDuration.text = TimeUtils.formatDuration(music?.duration!!, "min:sec")

            // Only the last row hides its divider. With count 3, rows 0 and 1 show the line and
            // row 2 hides it.
            viewline.visibility = if (position != count - 1) View.VISIBLE else View.GONE

            tvMusicAuthor.text = music.artist
        }
    }

    override fun onBindViewHolder(holder: MusicViewHolder?, position: Int) {
        val music = musicList[position]
        // itemCount is passed so the holder can tell whether it is the last row.
        holder?.bindMusic(music, position, itemCount)
        holder?.itemView?.setOnClickListener { itemClickListener?.onMusicSelected(music) }
        holder?.closeIcon?.setOnClickListener { closeListener?.onMusicRemoved(music) }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MusicViewHolder {
        return MusicViewHolder.create(parent)
    }

    override fun getItemCount(): Int {
        return musicList.size
    }
}
