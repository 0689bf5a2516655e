/*
 * Runs paging for a RecyclerView list. The adapter shows the rows a subclass binds, plus one
 * footer row after them. Whenever scrolling settles and no load is running, it calls
 * loadMoreListener. The caller must then answer with addData, finishLoading or setLoadFailed. The
 * flags loading, loadFailed and noMoreData hold that exchange. requestLoadMore blocks new requests
 * while loading is set or after noMoreData. The footer reads the flags to show a spinner, an end
 * message, or a tap-to-retry text.
 */
package com.galdanor.miyin.base

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.miyin.R

/**
 * 提供分页加载Item的Adapter
 */
abstract class LoadMoreAdapter<T>(
        private val data: MutableList<T>,
        private val loadMoreListener : () -> Unit = {},
        private val pageSize: Int,
        private val parent: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var loading : Boolean = false
    private var loadFailed : Boolean = false
    // Example: with pageSize 20, a first page of 15 items means there is no more data from the
    // start, so no request is ever made.
    private var noMoreData : Boolean = data.size < pageSize
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if(holder is LoadMoreViewHolder) {
            val layoutManager = parent.layoutManager
            if(layoutManager == null) {
                holder.updateState(loadFailed, noMoreData, true)
                return
            }
            // The cast needs parent to use a LinearLayoutManager (or a subclass). Any other
            // manager throws here.
            val lm = layoutManager as LinearLayoutManager
            val firstIndex = lm.findFirstVisibleItemPosition()
            val lastIndex = lm.findLastVisibleItemPosition()
            // The third argument is true only when the first data item and the last data item are
            // both visible. When there is no more data, the footer then stays blank instead of
            // showing the end message.
            holder.updateState(loadFailed, noMoreData, (firstIndex == 0 && lastIndex == data.size - 1))
        } else {
            bindItemViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        // 列表非空时末尾多一个加载更多的Item
        return if(!CollectionUtils.isEmpty(data)) {
            if(noMoreData) data.size + 1 else data.size + 1
        } else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if(!CollectionUtils.isEmpty(data)) {
            // The footer's position is data.size, one past the last item. updateFooter and addData
            // count on that index.
            if(data.size == position) {
                typeLoading
            } else {
                typeItem
            }
        } else {
            typeItem
        }
    }

    /**
     * 加载更多时添加数据
     */
    open fun addData(data: MutableList<T>) {
        // Example: 20 rows plus 10 new ones notifies inserts at positions 20 to 29 and rebinds the
        // footer at 30. noMoreData is left unchanged, so the end of the data must still be
        // signalled through finishLoading.
        this.data.addAll(data)
        // The new rows go in where the footer stood; the footer, now after them, is rebound so it
        // refreshes its state.
        notifyItemRangeInserted(this.data.size - data.size, data.size)
        notifyItemChanged(this.data.size)
        loadFailed = false
        loading = false
    }

    /**
     * 加载完成
     */
    fun finishLoading() {
        loadFailed = false
        loading = false
        // noMoreData is set only once. Later calls just clear the loading and failed flags.
        if(!noMoreData) {
            noMoreData = true
            updateFooter(loadFailed)
        }
    }

    /**
     * 加载失败
     */
    fun setLoadFailed() {
        // A failure reported after the end of the data is ignored, so the end message is not
        // replaced by the retry text.
        if(noMoreData) {
            return
        }
        loadFailed = true
        loading = false
        updateFooter(loadFailed)
    }

    /**
     * 更新srcollView的底部
     */
    private fun updateFooter(failed: Boolean) {
        val layoutManager = parent.layoutManager
        if(layoutManager == null) {
            return
        }
        val lm = layoutManager as LinearLayoutManager
        val lastVisiblePosition = lm.findLastVisibleItemPosition()
        val firstVisiblePosition = lm.findFirstVisibleItemPosition()
        // The footer is refreshed only when it is the last visible row. Otherwise it is off screen
        // and gets its state on its next bind.
        if(lastVisiblePosition != data.size) {
            return
        }
        val holder = parent.findViewHolderForAdapterPosition(lastVisiblePosition)
        if(holder is LoadMoreViewHolder) {
            holder.updateState(failed, noMoreData, firstVisiblePosition == 0)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView?) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Acts only when scrolling has come to rest and no request is in flight. It
                // redraws the footer, and requestLoadMore then decides whether to fetch.
                if(newState != RecyclerView.SCROLL_STATE_IDLE || loading) return
                updateFooter(loadFailed)
                requestLoadMore()
            }
        })
    }

    private fun requestLoadMore() {
        if(loading || noMoreData) return
        // loading stays true until addData, finishLoading or setLoadFailed clears it. Until then
        // every later request is dropped.
        loading = true
        loadFailed = false
        loadMoreListener()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        if(viewType == typeLoading) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading_more, parent, false)
            // A tap on the failed footer comes back here, so retrying uses the same guards as a
            // scroll-triggered load.
            return LoadMoreViewHolder(view, { requestLoadMore() })
        } else if(viewType != typeLoading) {
            return createItemViewHolder(parent, viewType)
        } else {
            return null
        }
    }

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder?

    abstract fun bindItemViewHolder(holder : RecyclerView.ViewHolder?, position: Int)

    class LoadMoreViewHolder(itemView: View, private val onClick: (View) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private var progressBar: ProgressBar = itemView.findViewById(R.id.pb_loading_more)
        private var loadingText : TextView = itemView.findViewById(R.id.tv_loading_text)

        fun updateState(loadFailed: Boolean, noMoreData: Boolean, isFirstPage: Boolean) {
            // The checks run in order. When there is no more data, the visible-range check picks
            // the end message or a blank footer. Otherwise the footer shows the spinner, unless
            // the last load failed.
            if (noMoreData && !isFirstPage) {
                progressBar.visibility = View.GONE
                loadingText.visibility = View.VISIBLE
                loadingText.text = "——没有更多数据了——"
            } else if (noMoreData && isFirstPage) {
                progressBar.visibility = View.GONE
                loadingText.visibility = View.GONE
            } else if(!loadFailed) {
                showLoading()
            } else {
                progressBar.visibility = View.GONE
                loadingText.text = "加载更多失败，请点击重试！"
                // The tap swaps in the spinner at once, then calls requestLoadMore, which sets
                // loading and fires the listener.
                loadingText.setOnClickListener {
                    showLoading()
                    onClick(it)
                }
            }
        }

        private fun showLoading() {
            progressBar.visibility = View.VISIBLE
            loadingText.text = "加载中..."
        }
    }

    companion object {
        /**
         * Every non-footer position reports typeItem. createItemViewHolder therefore always
         * receives 0 unless a subclass overrides getItemViewType.
         */
        val typeItem = 0
        private val typeLoading = 1
    }
}
