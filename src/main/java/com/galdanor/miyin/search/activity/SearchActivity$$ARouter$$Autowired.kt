/*
 * Copies the "searchWord" string extra from the launching intent into a SearchActivity's
 * searchWord field when ARouter injects it.
 */
package com.galdanor.miyin.search.activity

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter finds this injector by the class name "<target>$$ARouter$$Autowired".
 */
class `SearchActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as SearchActivity
        // getStringExtra gives null when the extra is absent, which replaces the field's
        // empty-string default.
        substitute.searchWord = substitute.intent.getStringExtra("searchWord")
    }
}
