/*
 * Turns the repository's search Flowables into LiveData of Resource through the inherited
 * executeRequestReturnLiveData.
 */
package com.galdanor.lib_business.search

import android.arch.lifecycle.LiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.vo.Resource

class SearchViewModel(private val searchRepository: SearchRepository) : BaseViewModel() {

    fun searchRooms(key: String?): LiveData<Resource<List<RoomVo>>> {
        return executeRequestReturnLiveData(searchRepository.searchRooms(key))
    }

    /**
     * A call with no argument asks for five words; an explicit null is passed on, and Retrofit
     * then leaves the size parameter out of the query.
     */
    fun searchHotWords(size: Int? = 5): LiveData<Resource<List<String>>> {
        return executeRequestReturnLiveData(searchRepository.searchHotWords(size))
    }
}
