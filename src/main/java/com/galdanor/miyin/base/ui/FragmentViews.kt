package com.galdanor.miyin.base.ui

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's root view, or an IllegalStateException when it has none (support-fragment 28 has no
 * requireView(); later fragment libraries do).
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
