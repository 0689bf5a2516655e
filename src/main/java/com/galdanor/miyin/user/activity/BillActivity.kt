/*
 * Shows one bill page in a single container and lets the user open other bill pages on top of it.
 * start checks the type and passes it in the "billType" extra. onCreate reads it back, and
 * initType stores it as the current, initial and previous type, sets the title and places the
 * first fragment. After that, page numbers from BillViewModel drive switchType, which pushes a new
 * page onto the back stack and retitles the screen. onBackPressed pops that page and restores the
 * first page's title.
 */
package com.galdanor.miyin.user.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.TextView
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.bill.BillViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.BillGoldIncomingFragment
import com.galdanor.miyin.user.fragment.BillItemsFragment
import com.galdanor.miyin.user.fragment.BillRedeemCashFragment
import com.galdanor.miyin.user.fragment.CarBillFragment
import com.galdanor.miyin.user.fragment.GiftFragment
import com.galdanor.miyin.user.fragment.RedeemFragment

class BillActivity : BaseActivity() {
    private var viewModel: BillViewModel? = null
    /**
     * Type of the page now on screen, so a repeated page number does not push the same page twice.
     */
    private var currentType = -1
    private var initialType = -1
    /**
     * Set only in initType, so it always equals initialType.
     */
    private var previousType = -1
    private var screenWidth = 200

    override fun getLayoutId(): Int {
        return R.layout.activity_bill
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to myBillType. The value is not checked here, so an
        // unsupported one gets no starting fragment and an empty title.
        initType(intent.getIntExtra("billType", myBillType))
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(this))
                .get(BillViewModel::class.java)
        // initType has already run, so a page number equal to the starting type is ignored rather
        // than pushing a duplicate page.
        viewModel!!.getPageNum().observe(this, Observer { switchType(it) })
    }

    /**
     * A null or unchanged type is ignored, and every pushed type except redeemType also records a
     * StatService event. Example: with chargeType on screen, emitting giftType sets currentType to
     * giftType and pushes GiftFragment titled bill_my_gift, and emitting giftType again does
     * nothing. A type with no branch, such as myBillType, only updates currentType.
     */
    private fun switchType(type: Int?) {
        if (type != null && currentType != type) {
            currentType = type
            if (type == redeemCashType) {
                StatService.onEvent(this, "bill_withdraw", "bill_withdraw", 1)
                showFragment(BillRedeemCashFragment.newInstance(),
                        BillRedeemCashFragment.getTag(), getTitleForType(type))
            } else if (type == redeemType) {
                showFragment(RedeemFragment.newInstance(), RedeemFragment.tag,
                        getTitleForType(type))
            } else if (type == chargeType) {
                StatService.onEvent(this, "bill_charge", "bill_charge", 1)
                showFragment(BillGoldIncomingFragment.newInstance(),
                        BillGoldIncomingFragment.getTag(), getTitleForType(type))
            } else if (type == giftType) {
                StatService.onEvent(this, "bill_gift", "bill_gift", 1)
                showFragment(GiftFragment.newInstance(), GiftFragment.tag,
                        getTitleForType(type))
            } else if (type == carType) {
                StatService.onEvent(this, "bill_car", "bill_car", 1)
                showFragment(CarBillFragment.newInstance(), CarBillFragment.tag,
                        getTitleForType(type))
            }
        }
    }

    /**
     * The page now in the container is hidden, not removed, and the new one is added under tag as
     * a back-stack entry, so popping it shows the hidden page again. Every call in this class
     * leaves showCalendar false, so both calendar icons stay hidden.
     */
    private fun showFragment(fragment: Fragment, tag: String, title: String = "", showCalendar: Boolean = false) {
        updateTitle(title, showCalendar)
        supportFragmentManager.beginTransaction()
                .hide(supportFragmentManager.findFragmentById(R.id.fl_bill_container))
                .add(R.id.fl_bill_container, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    private fun updateTitle(title: String = "", showCalendar: Boolean = false) {
        findViewById<TextView>(R.id.tv_title)
                .text = title
        findViewById<AppCompatImageView>(R.id.iv_calendar_1)
                .visibility = if (showCalendar) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.iv_calendar_2)
                .visibility = if (showCalendar) View.VISIBLE else View.GONE
    }

    /**
     * Any value outside the six type constants gives an empty title.
     */
    private fun getTitleForType(type: Int): String = when (type) {
        myBillType -> getString(R.string.bill_my_bill)

        carType -> getString(R.string.bill_my_car)

        chargeType -> getString(R.string.bill_my_charge)

        giftType -> getString(R.string.bill_my_gift)

        redeemCashType -> getString(R.string.bill_my_redeem_cash)

        redeemType -> getString(R.string.bill_my_redeem)

        else -> ""
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // If no page was pushed, currentType still equals initialType and the title is already
        // right.
        if (currentType == initialType) return
        // Returning from a pushed page restores the title of the first page
        findViewById<TextView>(R.id.tv_title).text = getTitleForType(initialType)
        // previousType holds the starting type, so after a back press the same page number can
        // push its page again.
        currentType = previousType
    }

    private fun initType(type: Int) {
        currentType = type
        initialType = type
        previousType = type
        screenWidth = resources.displayMetrics.widthPixels
        // The back arrow goes through onBackPressed, so it gets the same title and type reset as
        // the system back key.
        findViewById<AppCompatImageView>(R.id.iv_back)
                .setOnClickListener { onBackPressed() }
        updateTitle(getTitleForType(type))
        // Each type validated by start gets a starting page.
        when (type) {
            redeemCashType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, BillRedeemCashFragment.newInstance(), BillRedeemCashFragment.getTag())
                        .commit()
            }
            chargeType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, BillGoldIncomingFragment.newInstance(), BillGoldIncomingFragment.getTag())
                        .commit()
            }
            giftType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, GiftFragment.newInstance(), GiftFragment.tag)
                        .commit()
            }
            myBillType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, BillItemsFragment.newInstance(), BillItemsFragment.getTag())
                        .commit()
            }
            redeemType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, RedeemFragment.newInstance(), RedeemFragment.tag)
                        .commit()
            }
            carType -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_bill_container, CarBillFragment.newInstance(), CarBillFragment.tag)
                        .commit()
            }
        }
    }

    companion object {
        val myBillType
            get() = MY_BILL
        val redeemCashType
            get() = REDEEM_CASH
        val giftType
            get() = GIFT
        val chargeType
            get() = CHARGE
        val carType
            get() = CAR
        val redeemType
            get() = REDEEM

        private val MY_BILL = 100000
        private val REDEEM_CASH = 200000

        private val GIFT = 300000
        private val CHARGE = 400000
        private val CAR = 500000
        private val REDEEM = 600000

        /**
         * Holds all six type constants, and validateType checks membership by Int equality.
         */
        private val SUPPORTED_TYPES = listOf(CAR, MY_BILL, REDEEM_CASH, GIFT, CHARGE, REDEEM)

        /**
         * The type is validated before the intent is built, so an unsupported value throws
         * IllegalArgumentException and nothing is launched. With no type given, the activity opens
         * on BillItemsFragment.
         */
        fun start(context: Context, type: Int = myBillType) {
            validateType(type)
            val intent = Intent(context, BillActivity::class.java)
            intent.putExtra("billType", type)
            context.startActivity(intent)
        }

        @Throws(IllegalArgumentException::class)
        private fun validateType(type: Int) {
            if (!SUPPORTED_TYPES.contains(type))
                throw IllegalArgumentException("bill type is not supported!!")
        }
    }
}
