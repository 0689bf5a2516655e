/*
 * Shows either a tag cloud of hot search words or a list of matching rooms, driven by LiveData
 * from a SearchViewModel whose statuses switch the loading, empty and no-network views. Hot words
 * load when the view is created. Tapping a tag, calling search or retrying fetches rooms for the
 * stored keyword, and that keyword is echoed back into the host SearchActivity's text field.
 * emptyResult records whether the last empty or failed outcome came from a room search, so onRetry
 * repeats the right request. Blanking the text field switches back to the tag cloud.
 */
package com.galdanor.miyin.search.status

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.search.SearchViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.search.activity.SearchActivity
import com.galdanor.miyin.search.adapter.SearchResultAdapter
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.fragment_search.*

class SearchFragment : BaseFragment() {

    companion object {
        /**
         * Fragment-manager tag the host activity uses to find a restored instance before creating
         * a new one.
         */
        val tag: String = "a"

        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }

    private var viewModel: SearchViewModel? = null
    private var adapter: SearchResultAdapter? = null
    // Keyword for the next room search, set by search or by a tag tap before observeSearchResults
    // reads it.
    private var keyword: String? = null
    // True after a room search comes back empty or fails, false after hot words fail or come back
    // empty; onRetry branches on it.
    private var emptyResult: Boolean = false
    // Latest hot-word list, indexed by tag position in the click listener.
    private var hotWords: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model outlives configuration changes.
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(SearchViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater?.inflate(R.layout.fragment_search, container, false)
        initStatusView(rootView?.findViewById(R.id.search_root))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        search_list.layoutManager = LinearLayoutManager(activity)
        adapter = SearchResultAdapter(MiYinGlide.with(this))
        search_list.adapter = adapter
        observeHotWords()
        search_flow_layout.setOnTagClickListener { view, position, parent ->
            keyword = hotWords?.get(position) ?: return@setOnTagClickListener false
            observeSearchResults()
            true
        }
    }

    private fun observeHotWords() {
        viewModel?.searchHotWords()?.observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hotWords = it.data
                    hideStatus()
                    // With no hot words the flow layout stays hidden; in both branches the room
                    // list is hidden.
                    if (CollectionUtils.isEmpty(it.data)) {
                        emptyResult = false
                        search_list.visibility = View.GONE
                        tv_all_search.visibility = View.VISIBLE
                        search_flow_layout.visibility = View.GONE
                    } else {
                        search_flow_layout.visibility = View.VISIBLE
                        search_list.visibility = View.GONE
                        tv_all_search.visibility = View.VISIBLE
                        search_flow_layout.adapter = object : TagAdapter<String>(it.data) {
                            override fun getView(parent: FlowLayout, position: Int, `object`: String?): View {
                                return layoutInflater.inflate(R.layout.item_search_flow_layout, parent, false).let { v ->
                                    (v as TextView).text = `object`
                                    v
                                }
                            }
                        }
                    }
                }
                Status.FAILED -> {
                    showNoNetwork()
                    emptyResult = false
                }
                else -> {}
            }
        })
    }

    override fun onRetry() {
        super.onRetry()
        if (emptyResult)
            observeSearchResults()
        else
            observeHotWords()
    }

    fun search(search: String) {
        // An empty query falls back to the play_chat string resource instead of searching for
        // nothing.
        keyword = if (TextUtils.isEmpty(search)) getString(R.string.play_chat) else search
        observeSearchResults()
    }

    private fun observeSearchResults() {
        (activity as? SearchActivity)?.setSearchText(keyword)
        viewModel?.searchRooms(keyword)?.observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    // An empty room list sets emptyResult, so a retry repeats this search rather
                    // than reloading hot words.
                    if (CollectionUtils.isEmpty(it.data)) {
                        emptyResult = true
                        showEmpty()
                    } else {
                        hideStatus()
                        search_list.visibility = View.VISIBLE
                        tv_all_search.visibility = View.GONE
                        search_flow_layout.visibility = View.GONE
                        adapter?.setData(it.data)
                    }
                }
                Status.FAILED -> {
                    showNoNetwork()
                    emptyResult = true
                }
                else -> {}
            }
        })
    }

    fun onSearchTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only text that is blank after trimming acts here, e.g. "  " trims to empty and restores
        // the tag cloud; any other text leaves the views unchanged.
        s?.trim().toString().apply {
            if (isEmpty()) {
                hideStatus()
                search_flow_layout.visibility = View.VISIBLE
                search_list.visibility = View.GONE
                tv_all_search.visibility = View.VISIBLE
            }
        }
    }
}
