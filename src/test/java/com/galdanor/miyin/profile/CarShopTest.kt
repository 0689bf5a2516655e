/*
 * Exercises the car shop screen end to end: browsing the cars on sale, trying one in its detail
 * dialog, buying two with gold, wearing one, renewing and renewing again with a balance that
 * covers only the renewal. The helpers form a chain: openCarShop logs in and makes the Me tab show
 * the server's gold before opening the shop, page waits for a tab's list fragment, and row finds a
 * car's row in that list by name. Confirmation prompts are handled through each list fragment's
 * child fragment manager. Gold, bills, owned cars and the car worn are read from MiYinServer, so
 * every expected number follows from the gold set at the start and the sendings before it.
 */
package com.galdanor.miyin.profile

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.shop.activity.CarActivity
import com.galdanor.miyin.shop.car.CarDetailDialog
import com.galdanor.miyin.shop.car.CarListFragment
import com.galdanor.miyin.shop.car.CarOwnedListFragment
import com.galdanor.miyin.shop.car.CarShopListFragment
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Bill
import server.MiYinServer

/** Job: the car shop (Me tab → cars): browse, try, buy with gold, my cars, wear one, renew. */
@RunWith(RobolectricTestRunner::class)
class CarShopTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }

        /** Logs [phone] in, reads the gold balance on the Me tab (the app checks prices against it), opens the car shop. */
        fun openCarShop(phone: String): CarActivity {
            // The account is expected to have the password "pw" followed by its phone.
            val main = AccountSteps.logInWithPhone(phone, "pw$phone")
            ProfileSteps.openMe(main)
            val gold = MiYinServer.accountByPhone(phone)!!.gold
            // The app checks prices against the balance it read on the Me tab, so the shop is only
            // opened once that balance shows the server's gold.
            AppRunner.settle { main.findViewById<TextView>(R.id.tv_me_balance).text.toString() == gold.toString() }
            assertEquals(gold.toString(), main.findViewById<TextView>(R.id.tv_me_balance).text.toString())
            return ProfileSteps.fromMe(main, R.id.me_car, CarActivity::class.java)
        }

        /**
         * Waits until a fragment of the wanted class exists with its view created, then returns
         * the first one of that class.
         */
        fun <T : CarListFragment> page(car: CarActivity, cls: Class<T>): T {
            AppRunner.settle { ProfileSteps.fm(car).fragments.any { cls.isInstance(it) && it.view != null } }
            return cls.cast(ProfileSteps.fm(car).fragments.first { cls.isInstance(it) })
        }

        fun list(page: CarListFragment): RecyclerView = page.view!!.findViewById(R.id.recycler_view)

        /** The row of car [name] in [page]'s list (waits for it). */
        fun row(page: CarListFragment, name: String): View {
            val list = list(page)
            AppRunner.settle { ProfileSteps.texts(list, R.id.tv_car_name).contains(name) }
            // Relies on the texts helper listing names in the list's child order, so the index
            // also picks the row's view.
            val at = ProfileSteps.texts(list, R.id.tv_car_name).indexOf(name)
            // A missing car fails with the names actually shown, which settle alone would not
            // report.
            if (at < 0) throw AssertionError("no car $name in ${ProfileSteps.texts(list, R.id.tv_car_name)}")
            return list.getChildAt(at)
        }
    }

    @Test
    fun browsesTriesBuysWearsAndRenewsACar() {
        // 3000 gold to start: the base for every balance asserted below.
        val uid = ProfileSteps.user("13800000931", "Driver") { it.gold = 3000 }
        val car = openCarShop("13800000931")
        val pager = car.findViewById<ViewPager>(R.id.vp_car)
        // The pager opens on the shop tab, item 0.
        assertEquals(0, pager.currentItem)

        // browse: the cars on sale, their prices and days
        val shop = page(car, CarShopListFragment::class.java)
        // Waiting for the last car in the list means the whole list has loaded before its order is
        // checked.
        row(shop, "Golden Dragon")
        assertEquals(listOf("Pumpkin Carriage", "Red Roadster", "Golden Dragon"), ProfileSteps.texts(list(shop), R.id.tv_car_name))
        val roadster = row(shop, "Red Roadster")
        // The roadster sells for 1200 gold for 30 days.
        assertEquals(car.getString(R.string.car_price_format, 1200L), roadster.findViewById<TextView>(R.id.tv_car_price).text.toString())
        assertEquals(car.getString(R.string.car_time_format, 30), roadster.findViewById<TextView>(R.id.tv_car_time).text.toString())

        // try: the car's detail with its animation
        roadster.findViewById<View>(R.id.btn_try_car).performClick()
        // The detail dialog is found by its tag in the shop fragment's child fragment manager.
        val detail = ProfileSteps.dialog(shop.childFragmentManager, CarDetailDialog.TAG)
        // The animation is in place once the image view has a drawable.
        AppRunner.settle { detail.dialog.findViewById<android.widget.ImageView>(R.id.iv_car_svga).drawable != null }
        assertNotNull(detail.dialog.findViewById<android.widget.ImageView>(R.id.iv_car_svga).drawable)
        detail.dialog.findViewById<View>(R.id.iv_car_close).performClick()
        AppRunner.settle(200)

        // buy: confirmed, paid with gold, worn at once
        roadster.findViewById<View>(R.id.btn_car_buy).performClick()
        // Buying first asks for confirmation naming the car.
        assertEquals(car.getString(R.string.are_you_buy_this_car, "Red Roadster"), ProfileSteps.confirmText(shop.childFragmentManager))
        ProfileSteps.confirm(shop.childFragmentManager)
        // The roadster is car id 2 on the server.
        AppRunner.settle { MiYinServer.account(uid)!!.cars.containsKey(2) }
        // After a buy the same manager shows a second prompt offering to wear the car.
        assertEquals(car.getString(R.string.buy_car_success_and_use_notice), ProfileSteps.confirmText(shop.childFragmentManager))
        // 3000 - 1200 = 1800.
        assertEquals(1800L, MiYinServer.account(uid)!!.gold)
        assertEquals(1, MiYinServer.withState { s -> s.bills.count { it.uid == uid && it.kind == Bill.CAR } })
        // Accepting the wear prompt makes the roadster the car in use.
        ProfileSteps.confirm(shop.childFragmentManager)
        AppRunner.settle { AppRunner.toastText() == car.getString(R.string.user_car_success) }
        assertEquals(2, MiYinServer.account(uid)!!.usingCarId)

        // a second car, not worn yet
        row(shop, "Pumpkin Carriage").findViewById<View>(R.id.btn_car_buy).performClick()
        ProfileSteps.confirm(shop.childFragmentManager)
        // The pumpkin carriage is car id 1.
        AppRunner.settle { MiYinServer.account(uid)!!.cars.containsKey(1) }
        // The wear prompt is cancelled, so the roadster stays worn.
        ProfileSteps.dialog(shop.childFragmentManager, com.galdanor.miyin.base.ui.dialog.ConfirmDialog.getDialogTag())
                .dialog.findViewById<View>(R.id.btn_dialog_cancel).performClick()
        // 1800 - 1500 shows the carriage costs 300 gold.
        assertEquals(1500L, MiYinServer.account(uid)!!.gold)

        // my cars: both, with the days the server set; the roadster worn
        pager.currentItem = 1
        val mine = page(car, CarOwnedListFragment::class.java)
        AppRunner.settle { ProfileSteps.texts(list(mine), R.id.tv_car_name).size == 2 }
        // The car worn is listed first.
        assertEquals(listOf("Red Roadster", "Pumpkin Carriage"), ProfileSteps.texts(list(mine), R.id.tv_car_name))
        val worn = row(mine, "Red Roadster")
        // The tag marks the car worn.
        assertEquals(View.VISIBLE, worn.findViewById<View>(R.id.tv_car_tag).visibility)
        assertEquals(car.getString(R.string.car_time_format, 30), worn.findViewById<TextView>(R.id.tv_car_time).text.toString())

        // wear the other one
        val pumpkin = row(mine, "Pumpkin Carriage")
        // On an owned car not worn, this button reads as "use" rather than "try".
        assertEquals(car.getString(R.string.car_use), pumpkin.findViewById<TextView>(R.id.btn_try_car).text.toString())
        pumpkin.findViewById<View>(R.id.btn_try_car).performClick()
        assertEquals(car.getString(R.string.user_car_notice), ProfileSteps.confirmText(mine.childFragmentManager))
        ProfileSteps.confirm(mine.childFragmentManager)
        // Confirming the prompt makes car 1 the one in use.
        AppRunner.settle { MiYinServer.account(uid)!!.usingCarId == 1 }
        assertEquals(1, MiYinServer.account(uid)!!.usingCarId)
        // The list reorders so the newly worn carriage comes first.
        AppRunner.settle { ProfileSteps.texts(list(mine), R.id.tv_car_name).firstOrNull() == "Pumpkin Carriage" }
        assertEquals(listOf("Pumpkin Carriage", "Red Roadster"), ProfileSteps.texts(list(mine), R.id.tv_car_name))

        // renew the roadster: its days added to the expiry the server set
        row(mine, "Red Roadster").findViewById<View>(R.id.btn_car_buy).performClick()
        // The renewal costs 1000 gold: 1500 - 1000 = 500.
        AppRunner.settle { MiYinServer.account(uid)!!.gold == 500L }
        assertEquals(500L, MiYinServer.account(uid)!!.gold)
        assertEquals(car.getString(R.string.renew_car_success_and_use_notice), ProfileSteps.confirmText(mine.childFragmentManager))
        // The offer to wear the renewed car is cancelled, so the carriage stays worn.
        ProfileSteps.dialog(mine.childFragmentManager, com.galdanor.miyin.base.ui.dialog.ConfirmDialog.getDialogTag())
                .dialog.findViewById<View>(R.id.btn_dialog_cancel).performClick()
        // The renewal adds its 30 days to the 30 the server set: 60.
        AppRunner.settle { row(mine, "Red Roadster").findViewById<TextView>(R.id.tv_car_time).text.toString() == car.getString(R.string.car_time_format, 60) }
        assertEquals(car.getString(R.string.car_time_format, 60), row(mine, "Red Roadster").findViewById<TextView>(R.id.tv_car_time).text.toString())
        // Three car bills: two buys and one renewal.
        assertEquals(3, MiYinServer.withState { s -> s.bills.count { it.uid == uid && it.kind == Bill.CAR } })

        // again with 1100 gold (as the Me tab last read it): enough for the renewal, 1000, not the price, 1200
        MiYinServer.withState { it.accounts[uid]!!.gold = 1100 }
        // Both the server's gold and the app's cached wallet are set to 1100, since the app checks
        // against the cached balance.
        UserInfoCache.instance.walletInfo!!.goldNum = 1100
        row(mine, "Red Roadster").findViewById<View>(R.id.btn_car_buy).performClick()
        // 1100 covers the 1000 renewal though not the 1200 price: 1100 - 1000 = 100.
        AppRunner.settle { MiYinServer.account(uid)!!.gold == 100L }
        assertEquals(100L, MiYinServer.account(uid)!!.gold)
    }
}
