/*
 * Copies the "position" int extra from a CarActivity's launching intent into its position field,
 * keeping the field's current value when the extra is absent.
 */
package com.galdanor.miyin.shop.activity

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Autowired helper for CarActivity
 */
class `CarActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // The cast throws if target is null or not a CarActivity.
        val substitute = target as CarActivity
        substitute.position = substitute.intent.getIntExtra("position", substitute.position)
    }
}
