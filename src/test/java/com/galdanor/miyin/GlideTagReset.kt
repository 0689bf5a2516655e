/*
 * Before each test's application is created, Robolectric calls onSetupApplicationState, and this
 * plugin uses reflection to clear two private static fields of Glide's ViewTarget, so MiYinApp's
 * once-per-process tag id setup succeeds again.
 */
package com.galdanor.miyin

import com.bumptech.glide.request.target.ViewTarget
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric creates MiYinApp anew for each test in one JVM, but Glide keeps the view tag id that
 * MiYinApp sets once per process (ViewTarget.setTagId refuses a second call): forget it before each
 * application is created, as a new process would.
 */
class GlideTagReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for (name in arrayOf("tagId", "isTagUsedAtLeastOnce")) {
            val field = ViewTarget::class.java.getDeclaredField(name)
            field.isAccessible = true
            // tagId goes back to null and isTagUsedAtLeastOnce to false, which are the defaults a
            // static reference field and a static boolean field have in a fresh JVM.
            field.set(null, if (name == "tagId") null else false)
        }
    }
}
