/*
 * Downloads the splash image through Glide and records the local file path in AppCacheStore for
 * loadSplash() to use.
 */
package com.galdanor.lib_business.init.repository

import android.app.Application
import com.bumptech.glide.Glide
import com.galdanor.lib_business.source.AppCacheStore
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class PictDownloader(private val application: Application, private val url: String) : SingleOnSubscribe<Boolean> {

    override fun subscribe(e: SingleEmitter<Boolean>) {
        val fileFuture = Glide.with(application).downloadOnly().load(url).submit(Int.MIN_VALUE, Int.MIN_VALUE)
        try {
            // get() blocks until Glide finishes, so this has to run off the main thread, as the io
            // scheduler provides.
            val file = fileFuture.get()
            if (file != null) {
                AppCacheStore.setSplashPage(file.absolutePath)
            }
            e.onSuccess(true)
        } catch (e1: Exception) {
            // Clearing the stored path makes the next loadSplash() start the download again.
            AppCacheStore.setSplashPage("")
            e.onError(e1)
        }
    }

}
