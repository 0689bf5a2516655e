/*
 * Hands the UI's start-up calls straight to AppInitRepository, which runs the network init and
 * serves the cached splash as LiveData.
 */
package com.galdanor.lib_business.init

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.init.repository.AppInitRepository
import com.galdanor.lib_business.init.vo.SplashVo

class SplashViewModel(private val appInitRepository: AppInitRepository, application: Application) : AndroidViewModel(application) {

    fun start(application: Application) {
        appInitRepository.start(application)
    }

    /**
     * The returned LiveData is filled synchronously, and holds null when no splash is cached.
     */
    fun loadSplash(application: Application): MutableLiveData<SplashVo> {
        return appInitRepository.loadSplash(application)
    }
}
