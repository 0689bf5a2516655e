/*
 * Runs three app starts in a row, where each depends on the one before. launch builds the splash
 * from the launcher intent. newProcess clears the UserInfoCache fields and logs the IM out, so
 * only what the app stored survives between starts. The second start pauses the Choreographer and
 * steps the main looper by hand, so the splash picture can be seen before the main screen is
 * started. The third start comes after the server has revoked the tokens. It drains the refused
 * main screen's started intents until the login intent appears.
 */
package com.galdanor.miyin.user

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.source.AppCacheStore
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.activity.LoginActivity
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import server.MiYinServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * Job: a start with a stored account. A first start logs in on the login screen (the account goes
 * into the app's database, /app/init's splash picture into its cache); then the in-memory state a
 * process keeps is dropped, as a new process would start without it, and the launcher starts the
 * app again: the splash reads the stored account, shows the picture, opens the main screen, and
 * the main screen logs the IM in again from the stored login info. Once the server has revoked the
 * stored token, the next start refuses it and ends on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
class StoredAccountStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    private fun launch(): SplashActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun theStoredAccountOpensTheMainScreenAfterTheSplashPicture() {
        AppRunner.grantStartPermissions()
        val uid = MiYinServer.addAccount("13800000002", "secret2")
        // An 8×8 PNG in a temp file, deleted when the JVM exits, that the server hands out by its
        // file URI as the splash picture.
        val picture = File.createTempFile("splash", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)
        MiYinServer.setSplash(picture.toURI().toString())

        // first start: nothing stored, so the login screen; /app/init is read meanwhile
        val first = launch()
        // Also waits until the splash page is cached, so the second start has a picture to show.
        AppRunner.settle { shadowOf(first).peekNextStartedActivity() != null && AppCacheStore.getSplashPage().isNotEmpty() }
        // The first start goes through the login screen because nothing is stored yet.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.et_user_account).setText("13800000002")
        login.findViewById<EditText>(R.id.et_user_password).setText("secret2")
        login.findViewById<android.view.View>(R.id.btn_user_login).performClick()
        AppRunner.settle { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        newProcess()

        // second start: the stored account; the splash picture shows, then the main screen opens
        // animation frames only as the test lets time pass (by default Robolectric runs them at once)
        ShadowChoreographer.setPaused(true)
        val splash = launch()
        val image = splash.findViewById<ImageView>(R.id.iv_splash_bg)
        var pictureBeforeMain = false
        // A 10-second wall-clock cap ends the loop if the splash never moves on, and the checks
        // below then fail.
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // The flag records that the picture showed on some pass before the main screen was
            // started.
            if (image.drawable != null) pictureBeforeMain = true
            // With the Choreographer paused, each pass moves the main looper on by one 16 ms
            // frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(if (image.drawable == null) 20 else 1) // the picture loads on Glide's threads
        }
        assertTrue(pictureBeforeMain)
        // Full alpha after the loop means the picture's animation ran to its end while the frames
        // were stepped.
        assertEquals(1.0f, image.alpha)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // the main screen logs the IM in again with the stored account
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        AppRunner.settle { NimRepository.INSTANCE.isLoggedIn() }
        assertTrue(NimRepository.INSTANCE.isLoggedIn())
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus())
        // The uid comes from the account info reloaded from storage, since newProcess cleared the
        // in-memory copy.
        assertEquals(uid, UserInfoCache.instance.accountInfo?.uid)
        assertFalse(main.isFinishing)

        // the server revokes the stored token: the next start's log-in is refused, the login screen opens
        MiYinServer.withState { s -> s.accessTokens.values.filter { it.uid == uid }.forEach { s.revoke(it) } }
        newProcess()
        val again = launch()
        // The Choreographer is still paused from above, so each poll moves the main looper on by
        // 100 ms itself.
        AppRunner.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(again).peekNextStartedActivity() != null }
        // The splash still opens the main screen, and the refusal shows there, so that screen is
        // built to see what it starts next.
        val refused = Robolectric.buildActivity(MainActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
        // (the splash may have started the main screen twice: its second intent is passed over)
        var loginIntent: Intent? = null
        AppRunner.settle {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // generateSequence keeps calling nextStartedActivity, which removes each intent, until
            // it finds the login intent or the queue is empty (null ends the sequence).
            loginIntent = generateSequence { shadowOf(refused).nextStartedActivity }.firstOrNull { it.component?.className == LoginActivity::class.java.name }
            loginIntent != null
        }
        assertNotNull(loginIntent)
        assertTrue(refused.isFinishing)
    }

    /** A new process: no account in memory, the IM not logged in. */
    private fun newProcess() {
        // The three cached fields are cleared so the next start has to read the account from
        // storage.
        UserInfoCache.instance.accountInfo = null
        UserInfoCache.instance.ticketInfo = null
        UserInfoCache.instance.currentUid = null
        // logout drops the IM login, so the next main screen has to log in again; the assertion
        // confirms the drop.
        NimRepository.INSTANCE.logout()
        assertFalse(NimRepository.INSTANCE.isLoggedIn())
    }
}
