/*
 * Fills RankActivity's dataType and timeType from the Intent that launched it; when an extra is
 * missing, the field keeps its current value.
 */
package com.galdanor.miyin.rank

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Copies the route extras into [RankActivity]; ARouter finds this class by its name.
 */
class `RankActivity$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // The cast throws if target is not a RankActivity.
        val substitute = target as RankActivity
        // Passing the field itself as the default means an absent extra leaves 1 in place.
        substitute.dataType = substitute.intent.getIntExtra("dataType", substitute.dataType)
        substitute.timeType = substitute.intent.getIntExtra("timeType", substitute.timeType)
    }

}
