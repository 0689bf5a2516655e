/*
 * Builds the requested ViewModel by testing the class against a fixed chain of isAssignableFrom
 * checks, in order, and taking the first branch that matches. Each branch fetches the repositories
 * it needs from the DataProvider singleton, obtained through the stored context, and passes them
 * to that ViewModel's constructor. Because the test asks whether the requested class is the
 * branch's class or a supertype of it, order matters: asking for ViewModel itself matches the
 * first branch and yields a UserViewModel. Every successful call constructs a new instance; any
 * class outside the chain ends in IllegalArgumentException.
 */
package com.galdanor.lib_business.user.ui

import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context

import com.galdanor.lib_business.activity.ActivityViewModel
import com.galdanor.lib_business.bill.BillViewModel
import com.galdanor.lib_business.car.ui.CarViewModel
import com.galdanor.lib_business.face.FaceViewModel
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.home.ui.HomeViewModel
import com.galdanor.lib_business.im.ui.NimViewModel
import com.galdanor.lib_business.init.SplashViewModel
import com.galdanor.lib_business.music.MusicViewModel
import com.galdanor.lib_business.other.OtherViewModel
import com.galdanor.lib_business.other.ShareViewModel
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.search.SearchViewModel
import com.galdanor.lib_business.source.UpdateFragmentViewModel
import com.galdanor.lib_business.user.DataProvider

/**
 * The context is kept for the factory's whole life and is used only to reach DataProvider and, in
 * the SplashViewModel branch, the Application.
 */
class UserViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    /**
     * The unchecked as T casts hold because each branch runs only when T is its class or a
     * supertype, so the built object is always assignable to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UserViewModel::class.java)) {
            // DataProvider.getInstance is called again for each dependency rather than once per
            // create call; most user-facing branches use createUserRepository, while FileViewModel
            // uses userRepository.
            val data = DataProvider.getInstance(context).createUserRepository()
            val im = DataProvider.getInstance(context).imRepository()
            return UserViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            val data = DataProvider.getInstance(context).createUserRepository()
            val im = DataProvider.getInstance(context).imRepository()
            return LoginViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(RegisterViewModel::class.java)) {
            val data = DataProvider.getInstance(context).createUserRepository()
            val im = DataProvider.getInstance(context).imRepository()
            return RegisterViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(NimViewModel::class.java)) {
            // Argument order here is the IM repository first, then the user repository, the
            // reverse of the three branches above.
            val im = DataProvider.getInstance(context).imRepository()
            val user = DataProvider.getInstance(context).createUserRepository()
            return NimViewModel(im, user) as T
        } else if (modelClass.isAssignableFrom(AuthUserViewModel::class.java)) {
            val data = DataProvider.getInstance(context).createUserRepository()
            return AuthUserViewModel(data) as T
        } else if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            val data = DataProvider.getInstance(context).homeRepository()
            return HomeViewModel(data) as T
        } else if (modelClass.isAssignableFrom(RoomViewModel::class.java)) {
            val data = DataProvider.getInstance(context).roomDataSource()
            val im = DataProvider.getInstance(context).imRepository()
            return RoomViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(SplashViewModel::class.java)) {
            val data = DataProvider.getInstance(context).initRepository()
            // Only SplashViewModel takes an Application; the cast relies on applicationContext
            // being the app's Application object and throws ClassCastException otherwise.
            val application = context.applicationContext as Application
            return SplashViewModel(data, application) as T
        } else if (modelClass.isAssignableFrom(PayViewModel::class.java)) {
            val data = DataProvider.getInstance(context).payRepository()
            return PayViewModel(data) as T
        } else if (modelClass.isAssignableFrom(OtherViewModel::class.java)) {
            val data = DataProvider.getInstance(context).otherRepository()
            return OtherViewModel(data) as T
        } else if (modelClass.isAssignableFrom(BillViewModel::class.java)) {
            val data = DataProvider.getInstance(context).billRepository()
            return BillViewModel(data) as T
        } else if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            val data = DataProvider.getInstance(context).searchRepository()
            return SearchViewModel(data) as T
        } else if (modelClass.isAssignableFrom(ActivityViewModel::class.java)) {
            val data = DataProvider.getInstance(context).activityRepository()
            return ActivityViewModel(data) as T
        } else if (modelClass.isAssignableFrom(GiftViewModel::class.java)) {
            val data = DataProvider.getInstance(context).giftRepository()
            val im = DataProvider.getInstance(context).imRepository()
            return GiftViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(FileViewModel::class.java)) {
            val data = DataProvider.getInstance(context).userRepository()
            return FileViewModel(data) as T
        } else if (modelClass.isAssignableFrom(CarViewModel::class.java)) {
            val data = DataProvider.getInstance(context).carRepository()
            return CarViewModel(data) as T
        } else if (modelClass.isAssignableFrom(UpdateFragmentViewModel::class.java)) {
            // This branch builds its ViewModel with no repository at all.
            return UpdateFragmentViewModel() as T
        } else if (modelClass.isAssignableFrom(FaceViewModel::class.java)) {
            // FaceViewModel shares initRepository with SplashViewModel and pairs it with the IM
            // repository.
            val data = DataProvider.getInstance(context).initRepository()
            val im = DataProvider.getInstance(context).imRepository()
            return FaceViewModel(data, im) as T
        } else if (modelClass.isAssignableFrom(ShareViewModel::class.java)) {
            val data = DataProvider.getInstance(context).createUserRepository()
            return ShareViewModel(data) as T
        } else if (modelClass.isAssignableFrom(MusicViewModel::class.java)) {
            val data = DataProvider.getInstance(context).musicRepository()
            return MusicViewModel(data) as T
        } else {
            // Reached for any ViewModel subclass not matched above, such as one newly added but
            // not yet listed in this chain.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
