/*
 * Collects feedback text and submits it through OtherViewModel along with the current user id,
 * closing the host activity once submission succeeds. A TextWatcher enables the commit button only
 * while the field holds at least one character. The click handler then trims the text and rejects
 * blank input before calling submitFeedback. The status of the returned LiveData drives a loading
 * dialog from LoadingDialogBuilder: it is shown on LOADING, dismissed on SUCCESS or FAILED, and
 * dismissed again in onDestroy.
 */
package com.galdanor.miyin.others.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.lib_business.other.OtherViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_feedback.*

class FeedbackFragment : BaseFragment() {

    // View models
    private var viewModel: OtherViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched in onCreate so that it exists before onViewCreated wires the click handler that
        // uses it.
        viewModel = ViewModelProviders.of(this@FeedbackFragment, UserViewModelFactory(activity))[OtherViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        et_feedback.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // This checks the raw length, so input of only spaces still enables the button;
                // the trimmed check at click time rejects it.
                if(sequence?.length!! > 0){
                    btn_feedback_commit.isClickable = true
                    btn_feedback_commit.isEnabled = true
                    // The background is swapped together with the enabled state so the button's
                    // look matches whether it can be pressed.
                    btn_feedback_commit.setBackgroundResource(R.drawable.bg_register_btn)
                }else{
                    btn_feedback_commit.isClickable = false
                    btn_feedback_commit.isEnabled = false
                    btn_feedback_commit.setBackgroundResource(R.drawable.bg_disable_click_btn)
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })


        btn_feedback_commit.setOnClickListener {
            // Trimming drops leading and trailing whitespace: "  ok " is sent as "ok", while "   "
            // becomes "" and takes the empty-input toast.
            val content = et_feedback.text.trim().toString()

            if(TextUtils.isEmpty(content)){
                ToastUtils.showError(getString(R.string.feeedback_empty))
                return@setOnClickListener
            }

            // If there is no current uid, null is passed as the user id.
            viewModel?.submitFeedback(content, UserInfoCache.instance.currentUid?.toString(), null)?.observe(this@FeedbackFragment, Observer { res ->
                when(res?.status){
                    Status.LOADING ->{
                        // Not dismissible, so the user cannot close the loading dialog while the
                        // request is in flight.
                        LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(getString(R.string.commiting)).show()
                    }

                    Status.SUCCESS ->{
                        ToastUtils.showSuccess(getString(R.string.commit_feedback_success))
                        // The dialog is dismissed before the activity finishes so it does not
                        // outlive the screen.
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        activity.finish()
                    }

                    Status.FAILED ->{
                        ToastUtils.showError(getString(R.string.net_fail_toast))
                        // The activity stays open with the text kept, so the user can submit
                        // again.
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                    }

                    else -> {
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the loading dialog in case the fragment is destroyed while a submission is
        // still pending.
        LoadingDialogBuilder.showLoading(activity).dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "d"

        fun getTag(): String = TAG

        fun newInstance(): FeedbackFragment = FeedbackFragment()
    }
}
