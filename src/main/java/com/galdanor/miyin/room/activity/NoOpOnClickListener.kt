/*
 * A stateless singleton whose empty handler makes any view it is set on consume clicks.
 */
package com.galdanor.miyin.room.activity

import android.view.View

// 拦截点击，避免穿透到下层界面
object NoOpOnClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
