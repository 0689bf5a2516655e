/*
 * Seeds an account with eight photos and opens its profile editor from the Me tab. It then checks
 * that picking one more picture only shows the max-select toast: no upload reaches the server and
 * the account keeps eight photos. Matisse's test hook hands back a prepared picture path instead
 * of opening a picker. The After method clears that path so later tests start with nothing picked.
 */
package com.galdanor.miyin.profile

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.UserActivity
import com.zhihu.matisse.Matisse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer
import server.Photo
import server.ServerState

/** Editing my profile: a ninth photo is refused (eight at most). */
@RunWith(RobolectricTestRunner::class)
class NinthPhotoTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @After
    fun noPick() {
        Matisse.setTestPickedPaths(null)
    }

    @Test
    fun aNinthPhotoIsRefused() {
        // Photo ids run 9001 to 9008 (9000 plus 1..8), so each of the eight is distinct.
        val uid = ProfileSteps.user("13800000911", "Eight Photos") { a ->
            (1..8).forEach { a.photos.add(Photo(9000L + it, "http://127.0.0.1/photo$it.png")) }
        }
        val main = AccountSteps.logInWithPhone("13800000911", "pw13800000911")
        val user = ProfileSteps.fromMe(main, R.id.iv_me_edit, UserActivity::class.java)
        val edit = ProfileSteps.editPage(user)
        val photos = edit.findViewById<RecyclerView>(R.id.user_photo_list)
        // Nine items are the eight photos plus one more; item 0 is the one with the add view
        // clicked below.
        AppRunner.settle { photos.adapter!!.itemCount == 9 }
        assertEquals(9, photos.adapter!!.itemCount)

        Matisse.setTestPickedPaths(listOf(ProfileSteps.picture("ninth", 0x22AA22).path))
        ProfileSteps.item(photos, 0).findViewById<View>(R.id.iv_photo_add).performClick()
        AppRunner.settle { AppRunner.toastText() != null }
        assertEquals(user.getString(R.string.user_photo_max_select), AppRunner.toastText())
        // A further 500 ms gives any late upload time to reach the server before the counts are
        // read.
        AppRunner.settle(500)
        assertEquals(0, MiYinServer.withState { it.uploads.size })
        assertEquals(8, MiYinServer.account(uid)!!.photos.size)
    }
}
