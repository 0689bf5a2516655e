/*
 * Wraps MusicDialog in a dialog fragment and gives its window a transparent, edge-to-edge status
 * bar. newInstance sets the view model directly. If the field is still unset when onCreateDialog
 * runs, the view model is taken from the parent fragment's store through UserViewModelFactory.
 */
package com.galdanor.miyin.room.dialog

import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.galdanor.lib_business.music.MusicViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R

/**
 * musicViewModel is set by newInstance; a fragment recreated by the system takes the room page's
 * view model again.
 */
class MusicBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Stays uninitialised in a fragment that was not built by newInstance, which the isInitialized
     * check in onCreateDialog detects.
     */
    private lateinit var musicViewModel: MusicViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fallback uses parentFragment as its scope, so that path needs this sheet to be
        // hosted as a child of another fragment.
        if (!::musicViewModel.isInitialized) musicViewModel = ViewModelProviders.of(parentFragment, UserViewModelFactory(activity)).get(MusicViewModel::class.java)
        var dialog = MusicDialog(
            context,
            musicViewModel
        )
        // Called with the defaults: transparent status bar and no light status bar icons.
        applyWindowStyle(dialog.window)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * 创建实例
         */
        fun newInstance(musicViewModel: MusicViewModel): MusicBottomSheetFragment {
            val musicBottomSheetFragment = MusicBottomSheetFragment()
            musicBottomSheetFragment.musicViewModel = musicViewModel
            return musicBottomSheetFragment
        }
    }

    /**
     * 设置dialog状态栏的颜色，状态栏字体颜色(dark - 6.0以上API生效)
     */
    private fun applyWindowStyle(window: Window, darkStatusBar: Boolean = false, colorfulStatusBar: Boolean = false) {
        //Android5.0以上修改状态栏背景色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the colour is set directly; API 19 and 20 only offer the translucent
            // status flag, so the same choice is made through that flag instead.
            window.statusBarColor = if (colorfulStatusBar) ContextCompat.getColor(activity, R.color.colorPrimaryDark) else Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Android4.4以上修改状态栏背景色
            if (colorfulStatusBar) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        //修改状态栏字体颜色
        val decor = window.decorView
        // Assignment replaces earlier flags; the two layout flags let the dialog content extend
        // under the status bar with stable insets.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Light status bar icons need API 23, and darkStatusBar also has to be true.
        if (darkStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
