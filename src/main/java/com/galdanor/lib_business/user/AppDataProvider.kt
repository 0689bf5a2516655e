/*
 * Implements DataProvider by building each repository from API clients made with RxNet.create and,
 * for some, the shared MiYinDatabase. The user, home, room, search, activity and car clients are
 * lazy fields, created once on first use and then reused by every repository built from them. The
 * gift, bill, pay, splash and file clients are created anew on each call. Constructor-built
 * repositories are new objects per call, while imRepository, otherRepository, userRepository and
 * initRepository return objects reached through INSTANCE or sInstance.
 */
package com.galdanor.lib_business.user

import android.app.Application
import com.galdanor.lib_business.activity.ActivityApi
import com.galdanor.lib_business.activity.ActivityRepository
import com.galdanor.lib_business.agora.AgoraManager
import com.galdanor.lib_business.bill.repository.BillRepository
import com.galdanor.lib_business.bill.api.BillApi
import com.galdanor.lib_business.car.CarApi
import com.galdanor.lib_business.car.repository.CarRepository
import com.galdanor.lib_business.gift.repository.GiftRepository
import com.galdanor.lib_business.home.api.HomeApi
import com.galdanor.lib_business.home.linked.HomeRepository
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.init.api.SplashApi
import com.galdanor.lib_business.init.repository.AppInitRepository
import com.galdanor.lib_business.music.MusicRepository2
import com.galdanor.lib_business.other.OtherRepository
import com.galdanor.lib_business.pay.api.GiftApi
import com.galdanor.lib_business.pay.api.PayApi
import com.galdanor.lib_business.pay.repository.PayRepository
import com.galdanor.lib_business.room.RoomApi
import com.galdanor.lib_business.room.source.RoomRepository
import com.galdanor.lib_business.search.SearchApi
import com.galdanor.lib_business.search.SearchRepository
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.user.api.FileApi
import com.galdanor.lib_business.user.api.UserApi
import com.galdanor.lib_business.user.repository.FileRepository
import com.galdanor.lib_business.user.repository.UserRepository
import org.net.rxnet.RxNet
import java.util.concurrent.Executors

/**
 * 数据提供类
 *
 */
class AppDataProvider constructor(val application: Application, private val debug: Boolean) : DataProvider {
    /**
     * Both executors are created eagerly when the provider is constructed, unlike the lazy fields
     * below.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val workerPool = Executors.newFixedThreadPool(5)
    /**
     * Opened on first access and then shared by roomDataSource, createUserRepository and
     * musicRepository.
     */
    private val db: MiYinDatabase by lazy {
        MiYinDatabase.getDatabase(application)
    }
    /**
     * Shared by provideUserApi and createUserRepository, so both hand out the same client
     * instance.
     */
    private val api: UserApi by lazy {
        RxNet.create(UserApi::class.java)
    }
    private val homeApi: HomeApi by lazy {
        RxNet.create(HomeApi::class.java)
    }
    /**
     * Shared by provideRoomApi and roomDataSource, so room code and the repository use one client.
     */
    private val roomApi: RoomApi by lazy {
        RxNet.create(RoomApi::class.java)
    }

    private val searchApi: SearchApi by lazy {
        RxNet.create(SearchApi::class.java)
    }

    private val activityApi: ActivityApi by lazy {
        RxNet.create(ActivityApi::class.java)
    }

    private val carApi: CarApi by lazy {
        RxNet.create(CarApi::class.java)
    }

    /**
     * Each call builds a fresh client, so giftRepository gets a new one for every repository it
     * creates.
     */
    fun createGiftApi(): GiftApi =
            RxNet.create(GiftApi::class.java)

    override fun giftRepository(): GiftRepository = GiftRepository(
            createGiftApi())

    override fun billRepository(): BillRepository = BillRepository(createBillApi())

    fun createBillApi(): BillApi = RxNet.create(BillApi::class.java)

    fun createPayApi(): PayApi = RxNet.create(PayApi::class.java)

    override fun provideRoomApi(): RoomApi = roomApi

    override fun provideSplashApi(): SplashApi = RxNet.create(SplashApi::class.java)

    /**
     * Returns the shared sInstance after calling createApi and then start with the application,
     * and it repeats both steps on every call.
     */
    override fun initRepository(): AppInitRepository = AppInitRepository.sInstance.apply { createApi(application); start(application) }

    /**
     * A new RoomRepository per call, wired to the AgoraManager and ChatRoomManager singletons, the
     * lazy database and the lazy roomApi.
     */
    override fun roomDataSource() = RoomRepository(AgoraManager.sInstance,
            ChatRoomManager.instance,
            db,
            roomApi)

    override fun provideUserApi(): UserApi = api

    override fun provideFileApi(): FileApi = RxNet.create(FileApi::class.java)

    /**
     * Goes through provideUserApi, so every UserRepository shares the single lazy UserApi client
     * and the database.
     */
    override fun createUserRepository() = UserRepository(provideUserApi(), db)

    override fun imRepository() = NimRepository.INSTANCE

    override fun homeRepository() = HomeRepository(homeApi)

    override fun searchRepository() = SearchRepository(searchApi)

    override fun otherRepository() = OtherRepository.INSTANCE

    override fun payRepository() = PayRepository(createPayApi())

    override fun activityRepository() = ActivityRepository(activityApi)

    /**
     * Returns the FileRepository singleton; a UserRepository comes from createUserRepository
     * instead.
     */
    override fun userRepository() = FileRepository.INSTANCE

    override fun carRepository() = CarRepository(carApi)

    /**
     * A new MusicRepository2 per call around the shared database.
     */
    override fun musicRepository(): MusicRepository2 = MusicRepository2(db)

}
