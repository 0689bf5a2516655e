/*
 * Exposes one mutable Int LiveData that observers of this view model share.
 */
package com.galdanor.lib_business.source

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel

class UpdateFragmentViewModel : BaseViewModel() {
    val updateLiveData = MutableLiveData<Int>()
}
