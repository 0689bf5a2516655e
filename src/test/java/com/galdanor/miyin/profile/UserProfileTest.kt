/*
 * Builds a star account with profile data, two photos, a worn car, one fan and two gift records.
 * Logged in as a third user, it reaches the star's profile from the Discover tab's first ranked
 * spot and checks what the info page shows. The same page then drives a follow and a confirmed
 * unfollow; after each it checks the button text, the toast and both sides of the relation on the
 * server. Last, the chat and room buttons are checked only through the intents they start, each
 * consumed right after its click.
 */
package com.galdanor.miyin.profile

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.im.activity.MsgDetailActivity
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.UserActivity
import com.galdanor.miyin.user.fragment.UserInfoFragment
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem
import org.robolectric.Shadows.shadowOf
import server.CarEndpoints
import server.GiftRecord
import server.MiYinServer
import server.OwnedCar
import server.Photo
import java.util.Calendar

/**
 * Job: view another user's profile (Discover tab → a star's avatar): info, photos, the car worn,
 * the gift wall; follow and unfollow; chat; enter the user's room.
 */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun showsTheProfileFollowsUnfollowsChatsAndEntersTheRoom() {
        val me = ProfileSteps.user("13800000961", "Viewer")
        val fan = ProfileSteps.user("13800000962", "Generous")
        val star = ProfileSteps.user("13800000963", "Star") { a ->
            a.gender = 2
            a.hobby = "singing"
            // 30 years and 2 months before the app's now (Robolectric's clock)
            a.birth = Calendar.getInstance().apply {
                timeInMillis = ShadowSystem.currentTimeMillis()
                add(Calendar.YEAR, -30)
                add(Calendar.MONTH, -2)
            }.timeInMillis
            a.userDesc = "Sings every night"
            a.photos.add(Photo(501, "http://127.0.0.1/star1.png"))
            a.photos.add(Photo(502, "http://127.0.0.1/star2.png"))
            // The car expires five days after now, well after the test ends, so it counts as still
            // owned.
            a.cars[2] = OwnedCar(CarEndpoints.goodsById(2)!!, System.currentTimeMillis() + 5 * CarEndpoints.DAY_MILLIS)
            // Wearing car 2 is what makes the car list flag it as in use below.
            a.usingCarId = 2
        }
        MiYinServer.withState { s ->
            s.accounts[star]!!.fans.add(fan)
            // Rose is recorded with 3 and Crown with 1, which is why the wall below lists Rose
            // then Crown and the first amount is 3.
            s.giftRecords.add(GiftRecord(fan, star, null, 7, "Rose", "", 3, 30, 30.0))
            s.giftRecords.add(GiftRecord(fan, star, null, 8, "Crown", "", 1, 500, 500.0))
        }
        NimTestHooks.putUserInfo(star.toString(), "Star", "", 2)
        val main = AccountSteps.logInWithPhone("13800000961", "pw13800000961")

        // Discover tab → the first star → the star's profile
        main.findViewById<View>(R.id.main_tab_discover).performClick()
        // The first ranked avatar is clicked only once it has a click listener, so the click
        // starts the profile screen.
        AppRunner.settle { main.findViewById<View>(R.id.iv_rank_heroic_first)?.hasOnClickListeners() == true }
        main.findViewById<View>(R.id.iv_rank_heroic_first).performClick()
        val user = AccountSteps.next(main, UserActivity::class.java)
        val page = ProfileSteps.fm(user).findFragmentByTag(UserInfoFragment.getTagName())!!.view!!

        // info, photos, the car worn, the gift wall (the most given first)
        AppRunner.settle { page.findViewById<TextView>(R.id.tv_user_nick).text.toString() == "Star" }
        assertEquals("singing", page.findViewById<TextView>(R.id.tv_user_hobby).text.toString())
        val age = page.findViewById<TextView>(R.id.tv_user_age)
        // The age is filled separately from the nick, so it gets its own wait; the assert message
        // carries the actual text if the check fails.
        AppRunner.settle { age.text.startsWith("30 ") }
        assertTrue(age.text.toString(), age.text.startsWith("30 "))
        assertEquals("Sings every night", page.findViewById<TextView>(R.id.tv_user_desc).text.toString())
        assertEquals(user.getString(R.string.gender_female), page.findViewById<TextView>(R.id.tv_user_gender).text.toString())
        assertEquals("1", page.findViewById<TextView>(R.id.tv_user_fan).text.toString())
        assertEquals(2, page.findViewById<RecyclerView>(R.id.user_photo_list).adapter!!.itemCount)
        val cars = page.findViewById<RecyclerView>(R.id.user_car_list)
        // Car items exist only after a layout pass, which texts forces on each poll.
        AppRunner.settle { ProfileSteps.texts(cars, R.id.tv_user_car_flag).isNotEmpty() }
        assertEquals(listOf(user.getString(R.string.car_using)), ProfileSteps.texts(cars, R.id.tv_user_car_flag))
        val gifts = page.findViewById<RecyclerView>(R.id.user_gift_list)
        AppRunner.settle { ProfileSteps.texts(gifts, R.id.tv_user_gift_name).size == 2 }
        assertEquals(listOf("Rose", "Crown"), ProfileSteps.texts(gifts, R.id.tv_user_gift_name))
        assertEquals(user.getString(R.string.gift_wall_amount, 3), ProfileSteps.texts(gifts, R.id.tv_user_gift_amount)[0])
        // The title's right button is hidden on another user's profile, unlike the edit label on
        // my own.
        assertEquals(View.GONE, user.findViewById<View>(R.id.tv_title_right).visibility)

        // follow
        val follow = page.findViewById<TextView>(R.id.tv_user_attention)
        // Waits for the not-following label before clicking, so this click is a follow.
        AppRunner.settle { follow.text.toString() == user.getString(R.string.add_attention) }
        follow.performClick()
        AppRunner.settle { follow.text.toString() == user.getString(R.string.already_attention) }
        assertEquals(user.getString(R.string.attention_success), AppRunner.toastText())
        assertTrue(MiYinServer.account(me)!!.idols.contains(star))
        assertTrue(MiYinServer.account(star)!!.fans.contains(me))

        // unfollow, confirmed
        follow.performClick()
        // A click on a followed user does not unfollow at once. It shows a ConfirmDialog in the
        // info fragment's child fragment manager, whose text is checked before OK is tapped.
        assertEquals(user.getString(R.string.cancel_follow_notice), ProfileSteps.confirmText(ProfileSteps.fm(user).findFragmentByTag(UserInfoFragment.getTagName())!!.childFragmentManager))
        ProfileSteps.confirm(ProfileSteps.fm(user).findFragmentByTag(UserInfoFragment.getTagName())!!.childFragmentManager)
        AppRunner.settle { follow.text.toString() == user.getString(R.string.add_attention) }
        assertEquals(user.getString(R.string.remove_attention_success), AppRunner.toastText())
        assertFalse(MiYinServer.account(me)!!.idols.contains(star))
        assertFalse(MiYinServer.account(star)!!.fans.contains(me))

        // chat
        page.findViewById<View>(R.id.tv_user_message).performClick()
        AppRunner.settle { shadowOf(user).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent, so the room check below sees only the intent
        // its own click started.
        val chat = shadowOf(user).nextStartedActivity
        assertEquals(MsgDetailActivity::class.java.name, chat.component!!.className)
        // Any extra whose value equals the star's uid as text passes, whatever its key.
        assertTrue(chat.extras!!.keySet().any { chat.extras!!.get(it) == star.toString() })

        // enter the user's room
        page.findViewById<View>(R.id.tv_user_enter_room).performClick()
        AppRunner.settle { shadowOf(user).peekNextStartedActivity() != null }
        val room = shadowOf(user).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, room.component!!.className)
        // getLongExtra falls back to 0 when the extra is absent, which cannot match the star's
        // uid.
        assertEquals(star, room.getLongExtra("roomUid", 0))
    }
}
