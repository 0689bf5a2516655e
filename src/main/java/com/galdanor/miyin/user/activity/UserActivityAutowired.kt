/*
 * Copies the "uid" and "isOpenEdit" intent extras into UserActivity's fields during ARouter
 * injection, and each field keeps its current value when its extra is missing.
 */
package com.galdanor.miyin.user.activity

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `UserActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation<SerializationService>(SerializationService::class.java)
        // inject must be given a UserActivity, because any other target fails this cast.
        val substitute = target as UserActivity

        substitute.userId = substitute.intent.getLongExtra("uid", substitute.userId)
        substitute.openEdit = substitute.intent.getBooleanExtra("isOpenEdit", substitute.openEdit)
    }
}
