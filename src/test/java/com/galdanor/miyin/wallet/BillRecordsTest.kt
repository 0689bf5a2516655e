/*
 * Goes through every list on the bills screen for a new user: first while the lists are empty,
 * then after bills are written directly into the server's state. open clicks a menu entry and
 * returns the view of the fragment then in fl_bill_container. back presses back. giftPage finds
 * the received or sent page among GiftFragment's child fragments. rows waits for a list to fill
 * and reads its rows. assertEmpty waits for the status text. findText searches a view tree for a
 * TextView with an exact text, which is how the sent tab is found. Each list is opened fresh after
 * the bills are added.
 */
package com.galdanor.miyin.wallet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.activity.BillActivity
import com.galdanor.miyin.user.fragment.BillGiftIncomingFragment
import com.galdanor.miyin.user.fragment.BillGiftOutgoingFragment
import com.galdanor.miyin.user.fragment.GiftFragment
import com.google.gson.JsonObject
import com.galdanor.miyin.others.OthersSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Bill
import server.MiYinServer

/**
 * Job: bill records (Me → my bills: recharge, gift received / sent, withdrawal and car records), each
 * list showing the wallet changes the server recorded (no empty overlay over them), or the empty
 * state while there are none.
 */
@RunWith(RobolectricTestRunner::class)
class BillRecordsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Builds a JsonObject from pairs: Number values stay numbers and anything else is stored as
     * its string. For example, "giftNum" to 3 gives the number 3, and "srcNick" to "Bob" gives
     * "Bob".
     */
    private fun item(vararg fields: Pair<String, Any>) = JsonObject().apply {
        for ((k, v) in fields) if (v is Number) addProperty(k, v) else addProperty(k, v.toString())
    }

    /** The record rows of the list in [root] (a header row first); no status layer over them. */
    private fun rows(root: View, count: Int): List<String> {
        // A missing RecyclerView or adapter counts as 0 items, so settle keeps polling instead of
        // throwing. The count includes the header row, so 2 means one record.
        AppRunner.settle { (root.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) >= count }
        // A null status text means no overlay covers the rows.
        assertNull(OthersSteps.statusText(root))
        return WalletSteps.rowTexts(root.findViewById(R.id.recycler_view))
    }

    /** The gift records page [cls] (received or sent) of the bills screen, once the pager has made it. */
    private fun giftPage(bills: BillActivity, cls: Class<*>): View {
        // GiftFragment is found by its tag, and its pages live in its own child fragment manager,
        // not the activity's.
        val pages = (bills.supportFragmentManager.findFragmentByTag(GiftFragment.tag) as GiftFragment).childFragmentManager
        // Waits until a fragment of the wanted class exists among the pages.
        AppRunner.settle { pages.fragments.any { cls.isInstance(it) } }
        // The page must already have a view, or !! throws.
        return pages.fragments.first { cls.isInstance(it) }.view!!
    }

    private fun assertEmpty(root: View) {
        // Waits for the status text to become the literal empty-state string, then compares it
        // again.
        AppRunner.settle { OthersSteps.statusText(root) == "暂无数据" }
        assertEquals("暂无数据", OthersSteps.statusText(root))
    }

    private fun open(bills: BillActivity, id: Int): View {
        bills.findViewById<View>(id).performClick()
        // A fixed settle lets the fragment change finish before the container is read.
        AppRunner.settle(200)
        // The container's current fragment is the one the click just put there.
        return bills.supportFragmentManager.findFragmentById(R.id.fl_bill_container).view!!
    }

    private fun back(bills: BillActivity) {
        // Returns to the bills menu so the next entry can be clicked.
        bills.onBackPressed()
        AppRunner.settle(200)
    }

    private fun findText(root: View, text: String): View {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            // runCatching turns a child's not-found AssertionError into null, so the search moves
            // on to the next sibling.
            val found = runCatching { findText(root.getChildAt(i), text) }.getOrNull()
            if (found != null) return found
        }
        // Thrown for every subtree without a match. Callers inside the recursion catch it, so only
        // the outermost call lets it escape.
        throw AssertionError("no view shows \"$text\"")
    }

    @Test
    fun billsShowEveryWalletChange() {
        val uid = MiYinServer.addAccount("13800000804", "pwd13800000804")
        val main = com.galdanor.miyin.user.AccountSteps.logInWithPhone("13800000804", "pwd13800000804")
        val bills = WalletSteps.openBills(main)
        assertEquals(bills.getString(R.string.bill_my_bill), WalletSteps.textOf(bills, R.id.tv_title))

        // a new user's lists: the empty state (recharge, withdrawal, both gift tabs)
        assertEmpty(open(bills, R.id.tv_charge_record))
        back(bills)
        assertEmpty(open(bills, R.id.tv_redeem_cash_record))
        back(bills)
        val noGifts = open(bills, R.id.tv_gift_record)
        assertEmpty(giftPage(bills, BillGiftIncomingFragment::class.java))
        // The sent tab is found by its label text, not by an id.
        findText(noGifts, bills.getString(R.string.bill_gift_sent)).performClick()
        AppRunner.settle(200)
        // The sent page must show the empty state too, checked after the tab switch.
        assertEmpty(giftPage(bills, BillGiftOutgoingFragment::class.java))
        back(bills)

        // bills as the wallet, gift and car endpoints record them
        MiYinServer.withState { s ->
            s.bills.add(Bill(uid, Bill.CHARGE, item("money" to 30, "goldNum" to 300, "optStr" to "支付宝充值 ￥30", "showStr" to "+300金币")))
            s.bills.add(Bill(uid, Bill.GIFT_IN, item("srcNick" to "Bob", "srcAvatar" to "", "targetNick" to "Me", "targetAvatar" to "", "giftName" to "Rose", "giftNum" to 3, "diamondNum" to 6.0, "goldNum" to 30)))
            s.bills.add(Bill(uid, Bill.GIFT_OUT, item("srcNick" to "Me", "srcAvatar" to "", "targetNick" to "Carol", "targetAvatar" to "", "giftName" to "Cake", "giftNum" to 1, "diamondNum" to 5.0, "goldNum" to 50)))
            s.bills.add(Bill(uid, Bill.WITHDRAW, item("diamondNum" to 100.0, "money" to 10, "optStr" to "提现到支付宝 a@b.c -100钻石", "showStr" to "￥10")))
            s.bills.add(Bill(uid, Bill.CAR, item("optStr" to "购买", "showStr" to "Lambo", "payStr" to "-800", "price" to 800, "goldNum" to 800)))
        }

        // recharge records
        var rows = rows(open(bills, R.id.tv_charge_record), 2)
        assertEquals(bills.getString(R.string.bill_my_charge), WalletSteps.textOf(bills, R.id.tv_title))
        // Only the first and last cells are pinned, so the middle cell of the row can hold any
        // value.
        assertTrue(rows.toString(), rows[1].startsWith("支付宝充值 ￥30 | ") && rows[1].endsWith(" | +300金币"))
        back(bills)

        // gift records: received, then the "sent" tab
        val gifts = open(bills, R.id.tv_gift_record)
        assertEquals(bills.getString(R.string.bill_my_gift), WalletSteps.textOf(bills, R.id.tv_title))
        rows = rows(giftPage(bills, BillGiftIncomingFragment::class.java), 2)
        // The received gift row ends with the 6.0 diamonds gained from the stored bill.
        assertTrue(rows.toString(), rows[1].contains("by Bob | X3") && rows[1].endsWith("+ 6.0钻石"))
        findText(gifts, bills.getString(R.string.bill_gift_sent)).performClick()
        AppRunner.settle(200)
        // currentItem 1 confirms the tab click moved the pager to its second page.
        assertEquals(1, gifts.findViewById<android.support.v4.view.ViewPager>(R.id.vp_bill_gift).currentItem)
        rows = rows(giftPage(bills, BillGiftOutgoingFragment::class.java), 2)
        // The sent gift row ends with the 50 gold spent.
        assertTrue(rows.toString(), rows[1].contains("to Carol | X1") && rows[1].endsWith("- 50金币"))
        back(bills)

        // withdrawal records
        rows = rows(open(bills, R.id.tv_redeem_cash_record), 2)
        assertEquals(bills.getString(R.string.bill_my_redeem_cash), WalletSteps.textOf(bills, R.id.tv_title))
        assertTrue(rows.toString(), rows[1].startsWith("提现到支付宝 a@b.c -100钻石 | ") && rows[1].endsWith(" | ￥10"))
        back(bills)

        // car records
        rows = rows(open(bills, R.id.tv_car_record), 2)
        assertEquals(bills.getString(R.string.bill_my_car), WalletSteps.textOf(bills, R.id.tv_title))
        // The car row ends with the stored payStr of -800.
        assertTrue(rows.toString(), rows[1].contains("购买") && rows[1].endsWith("-800"))
    }
}
