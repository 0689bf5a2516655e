/*
 * Drives the app from its launcher entry as a chain of screens: a class-level hook starts the test
 * server, then launch builds each activity from the intent the previous one started. It stops
 * after five screens or when no activity was started. Each screen is waited on, optionally logged
 * in, printed as a tree of visible views and drawn to a PNG. The account property is read once
 * from a system property, and logIn is used only when the current screen is the LoginActivity.
 * StartApp runs this class through JUnitCore and turns the result into the process exit code.
 */
package com.galdanor.miyin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.user.activity.LoginActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.MiYinServer
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * Starts the app the way a launcher does, against the backend replacement on a loopback port:
 * MiYinApp, then the manifest's MAIN/LAUNCHER activity, then each screen it opens in turn. Prints
 * every screen's view tree and saves a PNG of it under target/screens/. With
 * `-Dmiyin.start.account=phone:password` it logs that account in on the login screen.
 * Not named *Test: `mvn test` leaves it alone; StartApp runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Runs once, before the single test, so every screen in the chain talks to the same
            // running server.
            println("Backend replacement: " + AppRunner.startServer())
        }
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions are granted before the first activity is built, so the launcher screen can
        // move on instead of finishing.
        AppRunner.grantStartPermissions()
        // Typed as nullable because the loop below replaces it with whatever the last screen
        // started, which is null at the end of the chain.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        println("Application: ${app.javaClass.name}")
        var screen = 0
        // The screen counter caps the walk at five, so screens that keep opening one another
        // cannot loop forever.
        while (intent != null && screen < 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            // Waits until this screen has started another activity or is finishing, whichever
            // comes first; peek leaves the started intent queued for the read at the end of the
            // loop.
            AppRunner.settle { shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing }
            // Login runs before the dump and screenshot, so they show the login screen as it looks
            // after the click.
            if (account != null && activity is LoginActivity) logIn(activity, account)
            screen++
            println("Screen $screen: ${cls.name}${if (activity.isFinishing) " (finishing)" else ""}")
            dump(activity.window.decorView, "  ")
            capture(activity.window.decorView, File("target/screens/$screen-${cls.simpleName}.png"))
            // nextStartedActivity takes the intent off the queue; null ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /** `-Dmiyin.start.account=phone:password`: that account on the server, typed into the login screen. */
    private val account = System.getProperty("miyin.start.account")?.takeIf { it.contains(":") }?.split(":", limit = 2)

    /**
     * Fills the login form and clicks the button for an account that addAccount has just put on
     * the server, then waits for the screen to start its successor.
     */
    private fun logIn(activity: Activity, account: List<String>) {
        MiYinServer.addAccount(account[0], account[1])
        activity.findViewById<EditText>(R.id.et_user_account).setText(account[0])
        activity.findViewById<EditText>(R.id.et_user_password).setText(account[1])
        activity.findViewById<View>(R.id.btn_user_login).performClick()
        AppRunner.settle { shadowOf(activity).peekNextStartedActivity() != null }
    }

    /**
     * Prints a depth-first tree with two more spaces of indent per level; hidden views and their
     * whole subtrees are left out.
     */
    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // A view whose id has no resource entry name makes the lookup throw, and it is then
        // printed without a name.
        val id = if (view.id != View.NO_ID) try { " @" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        // Only TextViews (which includes EditText and Button) with non-empty text get their text
        // printed, in quotes.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    /**
     * A window that was never laid out has zero size, and creating a bitmap from that would fail,
     * so it is first measured and laid out at exactly 1080 by 1920.
     */
    private fun capture(root: View, out: File) {
        if (root.width == 0 || root.height == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        // Uses the view's current size, so a screen already laid out keeps its real dimensions.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.parentFile?.mkdirs()
        // Quality 100 is passed, but PNG is lossless and ignores it; mkdirs above creates
        // target/screens on the first run.
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${out.path}")
    }
}

/** `java -cp <test class path> com.galdanor.miyin.StartApp` (README: the start command). */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Runs LaunchApp under its own Robolectric runner, so the environment is set up as it is
        // under JUnit.
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println(if (result.wasSuccessful()) "started OK" else "start FAILED")
        // Exits 0 on success and 1 if any failure was printed above, so a shell can check the
        // result.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
