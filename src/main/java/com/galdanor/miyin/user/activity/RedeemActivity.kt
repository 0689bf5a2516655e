/*
 * Runs the exchange centre for one launch type, cash or gold, and places that type's redeem
 * fragment in the content area. It then watches the PayViewModel's selected index to push
 * sub-screens on top. A bind-phone or Alipay-account value hides the current fragment and adds the
 * sub-screen to the back stack. Each switch slides the centre title and the right-hand text in
 * from the right, and back navigation slides them in from the left. currentType tracks which
 * screen's title is shown. redeemType and rootType hold the launch type, which the title returns
 * to after going back.
 */
package com.galdanor.miyin.user.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.BindAliAccountFragment
import com.galdanor.miyin.user.fragment.BindPhoneAliUseFragment
import com.galdanor.miyin.user.fragment.BindPhoneFragment
import com.galdanor.miyin.user.fragment.RedeemCashFragment
import com.galdanor.miyin.user.fragment.RedeemGoldFragment
import kotlinx.android.synthetic.main.activity_common_toolbar_right_text.*

/**
 * 兑换中心
 */
class RedeemActivity : BaseActivity() {
    // All three start at -1 and are set to the launch type in initRedeemType before any observer
    // runs.
    private var redeemType: Int = -1
    private var currentType: Int = -1
    private var rootType: Int = -1
    // The 200 is only a starting value; initRedeemType replaces it with the display width in
    // pixels, which is how far the titles slide.
    private var screenWidth = 200

    private var payViewModel: PayViewModel? = null

    override fun getLayoutId(): Int = R.layout.activity_common_toolbar_right_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, the value 1 matches no type constant. In that case no fragment
        // is added and the centre title is not set.
        val redeemType = intent.getIntExtra(KEY_REDEEM_TYPE, 1)
        initRedeemType(redeemType)
        payViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(PayViewModel::class.java)
        // Every emitted index goes to applyRedeemType, which ignores null and values equal to the
        // current type.
        payViewModel!!.getSelectedIndex().observe(this, Observer {
            applyRedeemType(it)
        })

        tv_title_right.setOnClickListener {
            Router.openRecord(this)
        }
    }

    private fun applyRedeemType(redeemType: Int?) {
        // Example: launched as cash (100000), an emitted 300000 passes this check and becomes
        // currentType. A second 300000 is then ignored.
        if (redeemType != null && currentType != redeemType) {
            this.currentType = redeemType
            tv_center_title.alpha = 0.2f
            // The title starts one screen width to the right at 20% opacity, then animates to its
            // place at full opacity over 250 ms.
            tv_center_title.translationX = screenWidth.toFloat()
            tv_center_title.text = getTitleForType(redeemType)
            tv_center_title.animate().alpha(1.0f).translationX(0.0f).setDuration(250).start()
            tv_title_right.alpha = 0.2f
            tv_title_right.translationX = screenWidth.toFloat()
            // The right-hand text is hidden while a sub-screen is shown, even though its slide
            // animation still runs.
            tv_title_right.visibility = View.GONE
            tv_title_right.animate().alpha(1.0f).translationX(0.0f).setDuration(250).start()
            // Only the bind-phone and Alipay types push a fragment. Cash or gold values passed
            // here change just the title.
            if (redeemType == BIND_PHONE_TYPE) {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.anim_activity_rtl_in,
                        R.anim.anim_activity_rtl_out,
                        R.anim.anim_activity_ltr_in,
                        R.anim.anim_activity_ltr_out)
                    .hide(supportFragmentManager.findFragmentById(R.id.content_view))
                    .add(R.id.content_view, BindPhoneAliUseFragment.newInstance({
                        // After the phone is bound, the wallet info is reloaded through the same
                        // view model.
                        payViewModel!!.loadWalletInfo()
                    }), BindPhoneFragment.TAG)
                    .addToBackStack(BindPhoneAliUseFragment.TAG)
                    .commit()
            } else if (redeemType == ALI_ACCOUNT_TYPE) {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.anim_activity_rtl_in,
                        R.anim.anim_activity_rtl_out,
                        R.anim.anim_activity_ltr_in,
                        R.anim.anim_activity_ltr_out)
                    .hide(supportFragmentManager.findFragmentById(R.id.content_view))
                    .add(R.id.content_view, BindAliAccountFragment.newInstance(), BindAliAccountFragment.getTag())
                    .addToBackStack(BindAliAccountFragment.getTag())
                    .commit()
            }
        }
    }

    private fun getTitleForType(redeemType: Int): String {
        // Returns an empty string for any value that is not one of the four type constants.
        return when (redeemType) {
            BIND_PHONE_TYPE -> {
                getString(R.string.bind_phone)
            }
            CASH_REDEEM_TYPE -> {
                getString(R.string.diamond_redeem_cash)
            }
            GOLD_REDEEM_TYPE -> {
                getString(R.string.diamond_redeem_gold)
            }
            ALI_ACCOUNT_TYPE -> {
                getString(R.string.bind_ali_account)
            }
            else -> {
                ""
            }
        }
    }

    override fun onBackPressed() {
        // The superclass call runs first, so it pops the top back-stack entry or finishes the
        // activity. The title animation below then runs on the result.
        super.onBackPressed()
        // If the root screen's title is still shown, nothing was pushed and no title change is
        // needed.
        if (currentType == redeemType) return
        tv_center_title.alpha = 0.2f
        // Negative offset: the title slides in from the left, the opposite direction of the push.
        tv_center_title.translationX = -screenWidth.toFloat()
        tv_center_title.text = getTitleForType(redeemType)
        tv_center_title.animate().alpha(1.0f).translationX(0.0f).setDuration(250).start()
        tv_title_right.alpha = 0.2f
        tv_title_right.translationX = -screenWidth.toFloat()
        tv_title_right.visibility = View.VISIBLE
        tv_title_right.animate().alpha(1.0f).translationX(0.0f).setDuration(250).start()
        // currentType goes back to rootType, which equals redeemType. Example: 300000 becomes
        // 100000 again, so the next bind-phone emission animates and pushes again.
        currentType = rootType
    }

    private fun initRedeemType(redeemType: Int) {
        this.currentType = redeemType
        this.redeemType = redeemType
        this.rootType = redeemType
        // This sets the slide distance used by every title animation.
        screenWidth = resources.displayMetrics.widthPixels

        // The toolbar back icon goes through onBackPressed, so it gets the same pop and title
        // animation as the system back key.
        iv_nav_back.setOnClickListener { onBackPressed() }

        // Only the cash type shows the right-hand text, whose click opens the record screen. The
        // gold type hides it.
        if (redeemType == CASH_REDEEM_TYPE) {
            tv_center_title.text = getTitleForType(redeemType)
            tv_title_right.visibility = View.VISIBLE
            // replace is used here, so the redeem fragment becomes the root content and the
            // sub-screens are later added over it.
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_view, RedeemCashFragment.newInstance(), RedeemCashFragment.getTag())
                .commit()
        } else if (redeemType == GOLD_REDEEM_TYPE) {
            tv_center_title.text = getTitleForType(redeemType)
            tv_title_right.visibility = View.GONE
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_view, RedeemGoldFragment.newInstance(), RedeemGoldFragment.getTag())
                .commit()
        }

    }

    companion object Launcher {
        private const val CASH_REDEEM_TYPE = 100000
        private const val GOLD_REDEEM_TYPE = 200000
        private const val BIND_PHONE_TYPE = 300000
        private const val ALI_ACCOUNT_TYPE = 400000
        const val KEY_REDEEM_TYPE = "redeemType"
        fun getCashType(): Int {
            return CASH_REDEEM_TYPE
        }

        fun getGoldType(): Int {
            return GOLD_REDEEM_TYPE
        }

        fun getBindPhoneType(): Int {
            return BIND_PHONE_TYPE
        }

        fun getAliAccountType(): Int {
            return ALI_ACCOUNT_TYPE
        }

        /**
         * Throws IllegalArgumentException before starting anything if the type is not allowed.
         */
        fun start(context: Context, redeemType: Int) {
            checkRedeemType(redeemType)
            val intent = Intent(context, RedeemActivity::class.java)
            intent.putExtra(KEY_REDEEM_TYPE, redeemType)
            context.startActivity(intent)
        }

        private fun checkRedeemType(redeemType: Int) {
            // Only the cash and gold types are accepted. Bind-phone and Alipay-account types reach
            // the activity through the view model's selected index, never through the launch
            // intent.
            if (redeemType == getCashType() || redeemType == getGoldType()) return
            throw IllegalArgumentException("redeemType is invalid!")
        }
    }
}
