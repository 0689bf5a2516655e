/*
 * Hosts the search screen: a text field with cancel, clear and search buttons above a
 * SearchFragment that shows hot words and room results. onCreate first injects searchWord from the
 * route. It then reuses a restored fragment or creates one, and wires the controls so that text
 * changes and searches go to that fragment. It adds the fragment only when none was restored. The
 * fragment calls setSearchText so the field mirrors whatever keyword it searches.
 */
package com.galdanor.miyin.search.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.search.status.SearchFragment
import kotlinx.android.synthetic.main.activity_search.*

@Route(path = "/search/main")
class SearchActivity : BaseActivity() {

    private var searchFragment: SearchFragment? = null

    // A plain public field set by the route injector from the "searchWord" extra, so it may become
    // null.
    @JvmField
    var searchWord: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the searchWord check below, otherwise the field still holds its default.
        ARouter.getInstance().inject(this)
        // A recreated activity keeps the fragment the fragment manager restored.
        val restored = supportFragmentManager.findFragmentByTag(SearchFragment.tag) as? SearchFragment
        searchFragment = restored ?: SearchFragment.newInstance()
        // The search is posted so it runs after the fragment is added and its viewModel exists.
        if (!TextUtils.isEmpty(searchWord)) {
            et_search.post { searchFragment?.search(searchWord!!) }
        }
        tv_search_cancel.setOnClickListener { finish() }
        iv_search_delete.setOnClickListener {
            et_search.setText("")
            searchFragment?.onSearchTextChanged("", 0, 0, 0)
        }
        tv_search_search.setOnClickListener {
            // Sends the trimmed text; an empty entry makes the fragment use its fallback keyword.
            searchFragment?.search(et_search.text.trim().toString())
        }
        et_search.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                iv_search_delete.visibility = if (s?.length == 0) View.GONE else View.VISIBLE
                searchFragment?.onSearchTextChanged(s, start, before, count)
            }
        })
        if (restored == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(com.galdanor.miyin.R.id.fragment_container, searchFragment, SearchFragment.tag)
                    .commitAllowingStateLoss()
        }
    }

    // Setting the text fires the watcher above, so the fragment also receives onSearchTextChanged;
    // the caret then moves to the end, e.g. "abc" puts it at 3.
    fun setSearchText(text: CharSequence?) {
        et_search.setText(text ?: "")
        et_search.setSelection(text?.length ?: 0)
    }

}
