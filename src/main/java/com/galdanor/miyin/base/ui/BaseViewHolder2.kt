/*
 * Base row holder whose bind does nothing until a subclass overrides it to show row data.
 */
package com.galdanor.miyin.base.ui

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class BaseViewHolder2<T>(private val view: View) : RecyclerView.ViewHolder(view) {
    open fun bind(data: T?, position: Int, viewId: Int) {

    }

}
