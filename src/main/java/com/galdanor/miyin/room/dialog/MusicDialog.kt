/*
 * Shows a bottom sheet for choosing and controlling music playback through a shared
 * MusicViewModel. At creation it reads the view model's current item to fill in the title,
 * indicator and play button. It then observes the view model's media list and feeds each
 * successful result into a MusicAdapter, switching between the list and an empty placeholder.
 * Selecting a row, pressing next, or pressing play with nothing current all set currentMusic and
 * go through initBottomSheet, which starts playback and refreshes the bar. Pressing play while an
 * item is current only toggles the view model's play state. onCreate must run before any click,
 * since it creates the adapter and registers the listeners.
 */
package com.galdanor.miyin.room.dialog

import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.music.MediaItem
import com.galdanor.lib_business.music.MusicViewModel
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog
import com.galdanor.miyin.room.adapter.MusicAdapter
import com.galdanor.miyin.room.widget.Indicator

/**
 * desc :   底部音乐信息弹窗
 */
class MusicDialog(context: Context, private val musicViewModel: MusicViewModel) : BaseBottomSheetDialog(context), View.OnClickListener {
    /**
     * Holds the list shown in the dialog; the next and play buttons pick their candidates from
     * this adapter's list rather than asking the view model.
     */
    private lateinit var musicAdapter: MusicAdapter
    /**
     * The item most recently chosen in this dialog, seeded from the view model's current item;
     * initBottomSheet plays whatever it holds.
     */
    private var currentMusic: MediaItem? = null

    init {
        // Inflated in the constructor so the views already exist when onCreate looks them up with
        // findViewById.
        setContentView(R.layout.dialog_bottom_music)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.music_list).layoutManager = LinearLayoutManager(context)
        musicAdapter = MusicAdapter()
        findViewById<RecyclerView>(R.id.music_list).adapter = musicAdapter
        // With no current item the title is set to null, and the indicator and play icon stay as
        // the layout defines them.
        currentMusic = musicViewModel.getCurrentMedia()
        findViewById<TextView>(R.id.tv_music_title_bottom).text = currentMusic?.title
        if (currentMusic != null) {
            if (musicViewModel.isPlaying() || musicViewModel.isResumed()) {
                findViewById<Indicator>(R.id.music_indicator).postDelayed({ findViewById<Indicator>(R.id.music_indicator).stop() }, 200L)
                findViewById<ImageView>(R.id.btn_play).setImageResource(R.mipmap.ic_music_play)
            } else {
                findViewById<Indicator>(R.id.music_indicator).postDelayed({ findViewById<Indicator>(R.id.music_indicator).start() }, 200L)
                findViewById<ImageView>(R.id.btn_play).setImageResource(R.mipmap.ic_music_pause)
            }
        }
        musicAdapter.itemClickListener = object : MusicAdapter.OnMusicSelectListener {
            override fun onMusicSelected(item: MediaItem) {
                currentMusic = item
                initBottomSheet()
            }
        }
        musicAdapter.closeListener = object : MusicAdapter.OnMusicPlayRequestListener {
            override fun onMusicRemoved(item: MediaItem) {
                musicViewModel.addMedia(item)
            }
        }
        // The dialog is the lifecycle owner, so updates stop once its lifecycle ends; statuses
        // other than SUCCESS change nothing on screen.
        musicViewModel.getMediaList().observe(this, Observer { resource ->
            resource?.let {
                when (it.status) {
                    Status.SUCCESS -> {
                        LogUtils.log("结果:${it.data}")
                        // An empty list shows the placeholder and clears the adapter's previous
                        // items.
                        if (it.data?.isEmpty() == true) {
                            musicAdapter.setMusics(it.data)
                            findViewById<TextView>(R.id.tv_no_music).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.music_list).visibility = View.GONE
                            return@Observer
                        }
                        findViewById<TextView>(R.id.tv_no_music).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.music_list).visibility = View.VISIBLE
                        musicAdapter.setMusics(it.data)
                    }
                    else -> {

                    }
                }
            }
        })

        findViewById<ImageView>(R.id.btn_play).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_refresh_music).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_play_next).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_play_next -> {
                val data = musicAdapter.getMusics()
                // Returns when the adapter list is null or empty, because the comparison is true
                // for both a null result and true.
                if (data?.isEmpty() != false) return
                if (musicViewModel.getCurrentMedia() == null) return
                val size = data?.size ?: 0
                // -2 means the current item is not in the list; it falls outside the range checked
                // below, so the press does nothing.
                var index = -2
                data?.forEachIndexed { i, mediaItem ->
                    if (mediaItem.id == musicViewModel.getCurrentMedia()?.id) {
                        index = i
                    }
                }

                if (index == size - 1) index = -1//是最后一首

                // A valid index plays the following item. With 3 items and the current one at
                // index 1, item 2 plays; at index 2 the wrap above gives -1, so item 0 plays. With
                // a single item, that item is played again.
                if (index in -1..(size - 2)) {
                    currentMusic = data?.get(index + 1)
                    initBottomSheet()
                }
            }
            R.id.btn_play -> {
                if (musicViewModel.getCurrentMedia() == null) {
                    val data = musicAdapter.getMusics()
                    if (data?.isEmpty() != false) return
                    //如果当前状态是无音乐播放，则播放第一首
                    currentMusic = data?.get(0)
                    initBottomSheet()
                } else {
                    // The state is read after the toggle, so the icon and indicator follow
                    // whatever state togglePlayPause left; if neither check matches, both stay
                    // unchanged.
                    musicViewModel.togglePlayPause()
                    if (musicViewModel.isPaused() || musicViewModel.isStopped()) {
                        findViewById<Indicator>(R.id.music_indicator).start()
                        findViewById<ImageView>(R.id.btn_play).setImageResource(R.mipmap.ic_music_pause)
                    } else if (musicViewModel.isPlaying() || musicViewModel.isResumed()) {
                        findViewById<Indicator>(R.id.music_indicator).stop()
                        findViewById<ImageView>(R.id.btn_play).setImageResource(R.mipmap.ic_music_play)
                    }
                }
            }
            R.id.iv_refresh_music -> {
                musicViewModel.release()
            }
        }
    }

    /**
     * desc :   播放当前选中的音乐并刷新底部栏
     */
    private fun initBottomSheet() {
        // Every caller sets currentMusic first. The indicator and icon are set to the same state
        // that onCreate uses when the view model reports playing.
        findViewById<Indicator>(R.id.music_indicator).stop()
        musicViewModel.playMedia(currentMusic)
        findViewById<TextView>(R.id.tv_music_title_bottom).text = currentMusic?.title
        findViewById<ImageView>(R.id.btn_play).setImageResource(R.mipmap.ic_music_play)
    }
}
