/*
 * Declares the factory methods the app uses to obtain API clients and repositories, and keeps one
 * process-wide implementation behind getInstance. The first getInstance call builds an
 * AppDataProvider from the context's application context with debug off, and every later call
 * returns that same object.
 */
package com.galdanor.lib_business.user

import android.app.Application
import android.content.Context
import com.galdanor.lib_business.activity.ActivityRepository
import com.galdanor.lib_business.bill.repository.BillRepository
import com.galdanor.lib_business.car.repository.CarRepository
import com.galdanor.lib_business.gift.repository.GiftRepository
import com.galdanor.lib_business.home.linked.HomeRepository
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.init.api.SplashApi
import com.galdanor.lib_business.init.repository.AppInitRepository
import com.galdanor.lib_business.music.MusicRepository2
import com.galdanor.lib_business.other.OtherRepository
import com.galdanor.lib_business.pay.repository.PayRepository
import com.galdanor.lib_business.room.RoomApi
import com.galdanor.lib_business.room.source.RoomRepository
import com.galdanor.lib_business.search.SearchRepository
import com.galdanor.lib_business.user.api.FileApi
import com.galdanor.lib_business.user.api.UserApi
import com.galdanor.lib_business.user.repository.FileRepository
import com.galdanor.lib_business.user.repository.UserRepository

interface DataProvider {

    fun roomDataSource(): RoomRepository

    fun provideUserApi(): UserApi

    fun provideFileApi(): FileApi

    /**
     * AppDataProvider builds a new UserRepository on each call, so callers that need one shared
     * repository should keep the result.
     */
    fun createUserRepository(): UserRepository

    fun imRepository(): NimRepository

    fun homeRepository(): HomeRepository

    fun searchRepository(): SearchRepository

    fun otherRepository(): OtherRepository

    fun payRepository(): PayRepository

    fun activityRepository(): ActivityRepository

    fun provideRoomApi(): RoomApi

    /**
     * Typed as FileRepository; UserRepository is obtained from createUserRepository.
     */
    fun userRepository(): FileRepository

    fun carRepository(): CarRepository

    fun musicRepository(): MusicRepository2

    fun giftRepository(): GiftRepository

    fun billRepository(): BillRepository

    fun provideSplashApi(): SplashApi

    fun initRepository(): AppInitRepository

    companion object {
        /**
         * Null until the first getInstance call and written only while holding lock, so threads
         * racing on first use receive the same provider.
         */
        private var instance: DataProvider? = null
        private val lock = Any()

        /**
         * Every call takes the lock, even after creation, and the context is read only on the
         * first call; later contexts are ignored.
         */
        fun getInstance(context: Context) = synchronized(lock) {
            if (null == instance) {
                // The application context is cast to Application, so the singleton holds the
                // application rather than whatever context was passed in.
                instance = AppDataProvider(context.applicationContext as Application, false)
            }
            // Non-null here because the branch above assigns it while the lock is still held.
            instance!!
        }
    }
}
