package com.galdanor.miyin.others

import android.view.View
import android.widget.EditText
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.FeedbackActivity
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: feedback (settings → feedback), and feedback with no text. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun feedbackIsSentOnlyWithText() {
        val main = OthersSteps.logIn("13800004301", "Critic")
        // The server's uid for the account is read here so the stored feedback can be matched to
        // it.
        val uid = MiYinServer.accountByPhone("13800004301")!!.uid
        val settings = AccountSteps.openSettings(main.get())
        settings.findViewById<View>(R.id.tv_setting_feedback).performClick()
        val feedback = OthersSteps.nextController(settings, FeedbackActivity::class.java).get()
        val text = feedback.findViewById<EditText>(R.id.et_feedback)
        val send = feedback.findViewById<View>(R.id.btn_feedback_commit)

        // no text: the button is off; blanks only: told to write something, nothing sent
        assertFalse(send.isEnabled)
        // Any non-empty text enables the button, so the check for blanks can only happen when it
        // is clicked.
        text.setText("   ")
        assertTrue(send.isEnabled)
        send.performClick()
        AppRunner.settle(300)
        assertEquals(feedback.getString(R.string.feeedback_empty), AppRunner.toastText())
        // The server has no feedback stored, which shows nothing was sent.
        assertTrue(MiYinServer.withState { s -> s.feedbacks.isEmpty() })
        assertFalse(feedback.isFinishing)

        // text: sent with the account, thanked, the screen closes
        text.setText("The mic echoes in big rooms")
        send.performClick()
        // The screen finishes only after the server has answered, so the wait is on isFinishing.
        AppRunner.settle { feedback.isFinishing }
        assertTrue(feedback.isFinishing)
        assertEquals(feedback.getString(R.string.commit_feedback_success), AppRunner.toastText())
        // The call to single() also fails if more than one feedback was stored.
        val sent = MiYinServer.withState { s -> s.feedbacks.single() }
        assertEquals(uid, sent.uid)
        assertEquals("The mic echoes in big rooms", sent.content)
    }
}
