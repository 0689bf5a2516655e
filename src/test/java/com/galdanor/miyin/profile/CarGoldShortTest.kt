/*
 * Covers buying a car with too little gold, on both the client side and the server side. The
 * account starts with 500 gold, and the Me tab shows that balance before the shop opens. A
 * 1200-gold car is therefore stopped in the app itself with the top-up offer. The server's balance
 * is then lowered behind the app's back. A 300-gold car passes the app's check, but the server
 * refuses it, and the same offer appears. After the refusal, the server state is checked for an
 * unchanged balance, no car and no CAR bill. Accepting the offer starts the wallet screen.
 */
package com.galdanor.miyin.profile

import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.shop.car.CarShopListFragment
import com.galdanor.miyin.user.activity.MyAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Bill
import server.MiYinServer

/**
 * Buying a car with too little gold: the app offers a top-up instead of buying, and the server
 * refuses a purchase the app thought it could pay (the gold spent meanwhile).
 */
@RunWith(RobolectricTestRunner::class)
class CarGoldShortTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun tooLittleGoldOffersATopUpAndBuysNothing() {
        // The gold is set before login so that openCarShop sees 500 on the Me tab.
        val uid = ProfileSteps.user("13800000941", "Short") { it.gold = 500 }
        val car = CarShopTest.openCarShop("13800000941")
        val shop = CarShopTest.page(car, CarShopListFragment::class.java)

        // 1200 gold with 500: the top-up offer, nothing sent
        CarShopTest.row(shop, "Red Roadster").findViewById<View>(R.id.btn_car_buy).performClick()
        // Confirming the buy prompt makes the app compare 1200 with its 500. That shows the
        // no-balance notice in place of a request.
        ProfileSteps.confirm(shop.childFragmentManager)
        AppRunner.settle { ProfileSteps.confirmText(shop.childFragmentManager) == car.getString(R.string.no_balance_notice) }
        assertEquals(car.getString(R.string.no_balance_notice), ProfileSteps.confirmText(shop.childFragmentManager))
        // Cancelling dismisses the offer so the next buy starts with no dialog open.
        ProfileSteps.dialog(shop.childFragmentManager, ConfirmDialog.getDialogTag())
                .dialog.findViewById<View>(R.id.btn_dialog_cancel).performClick()
        AppRunner.settle(200)

        // 300 gold, but 400 of the 500 were spent meanwhile: the server refuses, the top-up is offered
        MiYinServer.withState { it.accounts[uid]!!.gold = 100 }
        CarShopTest.row(shop, "Pumpkin Carriage").findViewById<View>(R.id.btn_car_buy).performClick()
        ProfileSteps.confirm(shop.childFragmentManager)
        AppRunner.settle { ProfileSteps.confirmText(shop.childFragmentManager) == car.getString(R.string.no_balance_notice) }
        assertEquals(car.getString(R.string.no_balance_notice), ProfileSteps.confirmText(shop.childFragmentManager))
        // The refused purchase leaves the balance at 100 and adds no car.
        assertEquals(100L, MiYinServer.account(uid)!!.gold)
        assertTrue(MiYinServer.account(uid)!!.cars.isEmpty())
        assertEquals(0, MiYinServer.withState { s -> s.bills.count { it.uid == uid && it.kind == Bill.CAR } })

        // the top-up opens the wallet
        ProfileSteps.confirm(shop.childFragmentManager)
        AppRunner.settle { ProfileSteps.startedClass(car) != null }
        assertEquals(MyAccountActivity::class.java.name, ProfileSteps.startedClass(car))
    }
}
