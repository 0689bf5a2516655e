/*
 * Forwards each overload to the matching Glide.with, so requests follow the lifecycle of the given
 * activity, fragment or view.
 */
package com.galdanor.miyin.base

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry to Glide (the role of a generated `GlideApp`): each `with` hands out the request
 * manager bound to the lifecycle of what it is given.
 */
object MiYinGlide {
    /** Matisse's image engine hands its context over as nullable; Glide needs one. */
    @JvmStatic
    fun with(context: Context?): RequestManager = Glide.with(context!!)

    @JvmStatic
    fun with(activity: Activity): RequestManager = Glide.with(activity)

    @JvmStatic
    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    /**
     * For a view, Glide finds the fragment or activity that holds it and binds to that.
     */
    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)
}
