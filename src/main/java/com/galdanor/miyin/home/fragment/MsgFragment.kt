/*
 * Shows the recent-conversations list from the NIM UIKit RecentContactsFragment, with its own
 * layout and title. onCreate gets a UserViewModel scoped to the host activity. onViewCreated
 * installs a RecentSessionCallback that builds the preview text for attachment messages and opens
 * the right chat screen on tap. It then observes the current user and reloads the list on each
 * emission.
 */
package com.galdanor.miyin.home.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.ServiceMsgAttachment
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.home.widget.RecentSessionCallback
import com.galdanor.miyin.im.activity.MsgDetailActivity
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.business.recent.RecentContactsFragment
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.RecentContact

import kotlinx.android.synthetic.main.fragment_msg.*

class MsgFragment : RecentContactsFragment() {

    companion object {

        val tag = ""
    }

    // Nullable and used only through ?., so if it is null the user observer is never registered
    // and no reload is requested.
    private var userViewModel: UserViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asked from the activity with the same factory as the profile page, so fragments of one
        // activity share one instance.
        this.userViewModel =
                ViewModelProviders.of(activity, UserViewModelFactory(activity))
                        .get(UserViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_msg, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_center_title.setText(R.string.main_msg)

        setCallback(object : RecentSessionCallback(activity) {
            // Only a service attachment whose first and second types both match
            // BaseMsgAttachment's service types gets a preview, its text or "" when that is null;
            // audio, image, video and every other attachment get "".
            override fun getDigestOfAttachment(recentContact: RecentContact?, attachment: MsgAttachment?): String {
                if (attachment is ServiceMsgAttachment) {
                    val serviceMsgAttachment = attachment
                    if (serviceMsgAttachment.first == BaseMsgAttachment.getServiceFirstMsgType()
                            && serviceMsgAttachment.second == BaseMsgAttachment.getServiceSecondMsgType()) {
                        return if (serviceMsgAttachment.text == null) "" else serviceMsgAttachment.text!!
                    }
                } else if (attachment is AudioAttachment) {
                    return ""
                } else if (attachment is ImageAttachment) {
                    return ""
                } else if (attachment is VideoAttachment) {
                    return ""
                }
                return ""
            }

            override fun onItemClick(recent: RecentContact?) {
                // Team sessions open through NimUIKit.startTeamSession and P2P sessions open
                // MsgDetailActivity; a null contact or any other session type does nothing.
                if (recent?.sessionType == SessionTypeEnum.Team) {
                    // Reaching this branch means sessionType equalled a non-null enum, so recent
                    // is known non-null and contactId needs no ?. here.
                    NimUIKit.startTeamSession(activity, recent.contactId)
                } else if (recent?.sessionType == SessionTypeEnum.P2P) {
                    MsgDetailActivity.start(
                            activity, recent.contactId)
                }
            }
        })

        // Every emission, including the one LiveData delivers on registration if a user is already
        // held, calls requestMessages(true); the user value itself is not read.
        this.userViewModel?.getCurrentUser()?.observe(this, Observer {
            requestMessages(true)
        })
    }

    // Adds nothing beyond the superclass's teardown.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
