/*
 * Checks, under Robolectric against the local MiYinServer, two things about following myself. The
 * profile screen opened from my own Me-tab avatar hides the follow, message and enter-room
 * buttons. A direct fans/follow post that names me as both follower and idol gets code 400. The
 * server starts once before the class's tests. The account is created on the server first and then
 * logged in, so the UI and the raw HTTP call share the ticket held in UserInfoCache.
 */
package com.galdanor.miyin.profile

import android.view.View
import android.widget.TextView
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.UserActivity
import com.galdanor.miyin.user.fragment.UserInfoFragment
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Following yourself: my own profile (Me tab → avatar) offers no follow, and the server refuses one. */
@RunWith(RobolectricTestRunner::class)
class FollowSelfTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun myOwnProfileOffersNoFollowAndTheServerRefusesIt() {
        val me = ProfileSteps.user("13800000971", "Myself")
        val main = AccountSteps.logInWithPhone("13800000971", "pw13800000971")
        val user = ProfileSteps.fromMe(main, R.id.iv_me_avatar, UserActivity::class.java)
        val page = ProfileSteps.fm(user).findFragmentByTag(UserInfoFragment.getTagName())!!.view!!
        // The nick arrives from the server after the screen opens; waiting for it makes sure the
        // visibility checks below run against a page already filled with my data.
        AppRunner.settle { page.findViewById<TextView>(R.id.tv_user_nick).text.toString() == "Myself" }

        // my own profile: edit, no follow, message or room buttons; my empty tips
        assertEquals(user.getString(R.string.edit), user.findViewById<TextView>(R.id.tv_title_right).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_user_attention).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_user_message).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_user_enter_room).visibility)
        assertEquals(user.getString(R.string.my_gift_empty), page.findViewById<TextView>(R.id.tv_user_gift_empty).text.toString())

        // a follow of myself sent anyway is refused and nothing is recorded
        val answer = OkHttpClient().newCall(Request.Builder().url(MiYinServer.baseUrl() + "fans/follow")
                .post(FormBody.Builder().add("uid", me.toString()).add("idolUid", me.toString()).add("type", "1")
                        .add("ticket", UserInfoCache.instance.ticket!!).build()).build()).execute().body()!!.string()
        // The call skips the UI and posts the same form the app would, with uid equal to idolUid;
        // a code of 400 in the JSON body is the refusal.
        assertEquals(400, JsonParser().parse(answer).asJsonObject.get("code").asInt)
        // Both lists stay empty, so the refusal left no half-written follow on either side of the
        // relation.
        assertTrue(MiYinServer.account(me)!!.idols.isEmpty())
        assertTrue(MiYinServer.account(me)!!.fans.isEmpty())
    }
}
