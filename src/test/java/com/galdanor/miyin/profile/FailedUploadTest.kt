/*
 * Shows that a refused storage upload saves nothing. A first avatar upload succeeds, which also
 * means the app now holds an upload token. The server's secret key is then replaced, so the token
 * the app holds no longer matches. A photo upload must then show the failure toast and leave the
 * uploads, the account's photos and the photo list unchanged. Counts are taken relative to the
 * value before the first upload, because the server is shared by the whole class.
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

/** Editing my profile: an upload the storage refuses shows the failure and saves nothing. */
@RunWith(RobolectricTestRunner::class)
class FailedUploadTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @After
    fun noPick() {
        // Clears the picked paths so no later test's picker is fed these files.
        Matisse.setTestPickedPaths(null)
    }

    @Test
    fun anUploadTheStorageRefusesSavesNothing() {
        val uid = ProfileSteps.user("13800000912", "Refused")
        val main = AccountSteps.logInWithPhone("13800000912", "pw13800000912")
        val user = ProfileSteps.fromMe(main, R.id.iv_me_edit, UserActivity::class.java)
        val edit = ProfileSteps.editPage(user)
        AppRunner.settle { edit.findViewById<EditText>(R.id.et_user_nick).text.toString() == "Refused" }
        val photos = edit.findViewById<RecyclerView>(R.id.user_photo_list)

        // an avatar uploads (the app has the storage's keys now)
        val before = MiYinServer.withState { it.uploads.size }
        Matisse.setTestPickedPaths(listOf(ProfileSteps.picture("avatar", 0x2222AA).path))
        edit.findViewById<View>(R.id.tv_user_avatar_text).performClick()
        AppRunner.settle(10000) { MiYinServer.withState { it.uploads.size } == before + 1 }
        assertEquals(before + 1, MiYinServer.withState { it.uploads.size })
        // Lets the avatar's result settle before the key changes, so its success cannot mix with
        // the refusal below.
        AppRunner.settle(300)

        // the storage's keys were changed after the app got them: its upload token is refused
        MiYinServer.withState { it.qiniuSecretKey = ServerState.randomHex(40) }
        Matisse.setTestPickedPaths(listOf(ProfileSteps.picture("refused", 0xAA2222).path))
        ProfileSteps.item(photos, 0).findViewById<View>(R.id.iv_photo_add).performClick()
        AppRunner.settle(10000) { AppRunner.toastText() == user.getString(R.string.upload_fail) }
        assertEquals(user.getString(R.string.upload_fail), AppRunner.toastText())
        // The refused upload stores nothing and adds no photo. Only the add tile stays in the
        // list.
        assertEquals(before + 1, MiYinServer.withState { it.uploads.size })
        assertTrue(MiYinServer.account(uid)!!.photos.isEmpty())
        assertEquals(1, photos.adapter!!.itemCount)
    }
}
