/*
 * Edits a seeded profile through the edit page of UserActivity. Matisse's picker is given test
 * file paths in place of user picks. A photo is uploaded and then deleted, an avatar is uploaded,
 * the text fields, birthday and gender are changed, and the profile is saved. Uploads go to the
 * test server's Qiniu-style form upload. The test checks the server's uploads map, and checks that
 * the saved photo address serves the same bytes back. The order matters: the photo list's item
 * positions, the uploads count and the toast read at each step depend on the step before.
 */
package com.galdanor.miyin.profile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.UserActivity
import com.zhihu.matisse.Matisse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.MiYinServer

/**
 * Job: edit my profile (Me tab → edit → avatar and a photo picked and uploaded to the Qiniu form
 * upload, a photo deleted, nick, birthday, gender, hobby and introduction saved).
 */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Clears the picked paths after each test so a later picker is not fed this test's files.
     */
    @After
    fun noPick() {
        Matisse.setTestPickedPaths(null)
    }

    @Test
    fun editsAndSavesTheProfileWithAnUploadedAvatarAndPhoto() {
        // A hobby is seeded so the edit page can be checked for loading existing values.
        val uid = ProfileSteps.user("13800000901", "Old Nick") { it.hobby = "chess" }
        val main = AccountSteps.logInWithPhone("13800000901", "pw13800000901")
        val user = ProfileSteps.fromMe(main, R.id.iv_me_edit, UserActivity::class.java)
        val edit = ProfileSteps.editPage(user)
        // Save is the title bar's right-hand text, not a button in the form.
        val save = user.findViewById<TextView>(R.id.tv_title_right)
        assertEquals(user.getString(R.string.save), save.text.toString())
        val nick = edit.findViewById<EditText>(R.id.et_user_nick)
        AppRunner.settle { nick.text.toString() == "Old Nick" }
        assertEquals("chess", edit.findViewById<EditText>(R.id.et_user_hobby).text.toString())

        // a photo: picked with the add tile, uploaded and saved to the profile
        val photos = edit.findViewById<RecyclerView>(R.id.user_photo_list)
        // The picker will return this one file. It is written by ProfileSteps.picture.
        Matisse.setTestPickedPaths(listOf(ProfileSteps.picture("photo", 0xCC3366).path))
        ProfileSteps.item(photos, 0).findViewById<View>(R.id.iv_photo_add).performClick()
        // Uploads get a longer wait, 10000, than the default.
        AppRunner.settle(10000) { AppRunner.toastText() == user.getString(R.string.upload_success) }
        assertEquals(user.getString(R.string.upload_success), AppRunner.toastText())
        val saved = MiYinServer.withState { it.accounts[uid]!!.photos.toList() }
        assertEquals(1, saved.size)
        // the saved address serves the uploaded picture back
        val served = OkHttpClient().newCall(Request.Builder().url(saved[0].url).build()).execute().body()!!.bytes()
        // The storage key is the text between "key=" and the next '?'. For example,
        // ".../file?key=abc?v=1" gives "abc". The bytes served must equal those stored under that
        // key.
        assertArrayEquals(MiYinServer.withState { it.uploads[saved[0].url.substringAfter("key=").substringBefore('?')] }, served)
        // The list holds the add tile at position 0 plus one item per photo, so one photo makes
        // two items.
        AppRunner.settle { photos.adapter!!.itemCount == 2 }
        assertEquals(2, photos.adapter!!.itemCount)

        // the photo deleted again
        ProfileSteps.item(photos, 1).findViewById<View>(R.id.iv_photo_delete).performClick()
        AppRunner.settle { photos.adapter!!.itemCount == 1 }
        assertEquals(user.getString(R.string.delete_success), AppRunner.toastText())
        assertTrue(MiYinServer.withState { it.accounts[uid]!!.photos.isEmpty() })

        // the avatar: picked, uploaded to the server's Qiniu form upload, shown
        val avatar = ProfileSteps.picture("avatar", 0x3366CC)
        Matisse.setTestPickedPaths(listOf(avatar.path))
        edit.findViewById<View>(R.id.tv_user_avatar_text).performClick()
        // The count reaches 2 because deleting the photo left its upload stored, and the avatar
        // adds one.
        AppRunner.settle(10000) { MiYinServer.withState { it.uploads.size } == 2 }
        assertEquals(2, MiYinServer.withState { it.uploads.size })
        // Lets the avatar result reach the page before the text fields are edited.
        AppRunner.settle(500)

        // nick, birthday, gender, hobby, introduction
        nick.setText("New Nick")
        edit.findViewById<EditText>(R.id.et_user_hobby).setText("music")
        edit.findViewById<EditText>(R.id.et_user_desc).setText("Hello there")
        edit.findViewById<View>(R.id.tv_user_age).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from 0, so month 4 is shown as 05: "1995-05-07".
        picker.updateDate(1995, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRunner.settle { edit.findViewById<TextView>(R.id.tv_user_age).text.toString() == "1995-05-07" }
        assertEquals("1995-05-07", edit.findViewById<TextView>(R.id.tv_user_age).text.toString())
        edit.findViewById<View>(R.id.tv_user_gender).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_gender_female).performClick()
        assertEquals(user.getString(R.string.gender_female), edit.findViewById<TextView>(R.id.tv_user_gender).text.toString())

        save.performClick()
        AppRunner.settle { AppRunner.toastText() == user.getString(R.string.update_success) }
        assertEquals(user.getString(R.string.update_success), AppRunner.toastText())
        val account = MiYinServer.account(uid)!!
        assertEquals("New Nick", account.nick)
        assertEquals("music", account.hobby)
        assertEquals("Hello there", account.userDesc)
        assertEquals("1995-05-07", account.birthStr)
        // The server stores a female gender as 2.
        assertEquals(2, account.gender)
        // The avatar must point at the server's file path, and the message argument prints the
        // actual value on failure.
        assertTrue(account.avatar, account.avatar.startsWith(MiYinServer.baseUrl() + server.ProfileEndpoints.FILE_PATH))
    }
}
