/*
 * Passes the clicked view, which must be a TextView, to the fragment's onSaveClick.
 */
package com.galdanor.miyin.room.activity

import android.view.View
import android.widget.TextView
import com.galdanor.miyin.room.chat.RoomSettingFragment

class RoomSettingClickListener(private val fragment: RoomSettingFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.onSaveClick(v as TextView)
    }
}
