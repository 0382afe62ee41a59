package com.app.radio.ui.hiddensearchwithrecyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R
import kotlin.math.abs

/**
 * A list with a search bar above it. The RecyclerView is the child declared in the layout; the
 * search bar is built here. It stays hidden until the list is at its top and the user pulls it
 * down. Every change of the query is passed to SearchViewInterface.filter.
 */
class HiddenSearchWithRecyclerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    interface SearchViewInterface {
        fun filter(value: String)
    }

    val searchBarSearchView: SearchView = SearchView(context)
    private var searchViewInterface: SearchViewInterface? = null
    private var recyclerView: RecyclerView? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    init {
        // The list is constrained to the bar's bottom, so the bar needs an id.
        searchBarSearchView.id = View.generateViewId()
        searchBarSearchView.setIconifiedByDefault(false)
        searchBarSearchView.queryHint = context.getString(R.string.search)
        searchBarSearchView.visibility = View.GONE
        searchBarSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true stops SearchView's own submit handling; the filter has already run on
            // each change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                hideKeyboard()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A null query is passed on as "", so filter always gets a string.
                searchViewInterface?.filter(newText ?: "")
                return true
            }
        })
        val params = LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT)
        params.topToTop = LayoutParams.PARENT_ID
        params.startToStart = LayoutParams.PARENT_ID
        params.endToEnd = LayoutParams.PARENT_ID
        // Added in init, before the layout's children are inflated, so the bar is child 0.
        // onFinishInflate looks past it for the list.
        addView(searchBarSearchView, params)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The list fills the space below the bar (all of it while the bar is hidden).
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is RecyclerView) {
                recyclerView = child
                val params = child.layoutParams as LayoutParams
                params.width = LayoutParams.MATCH_CONSTRAINT
                params.height = LayoutParams.MATCH_CONSTRAINT
                params.topToTop = LayoutParams.UNSET
                // A top-to-parent constraint from the layout is cleared so that only the bar's
                // bottom anchors the list.
                params.topToBottom = searchBarSearchView.id
                params.bottomToBottom = LayoutParams.PARENT_ID
                params.startToStart = LayoutParams.PARENT_ID
                params.endToEnd = LayoutParams.PARENT_ID
                // Re-resolves the edited constraints before the params are set back on the child.
                params.validate()
                child.layoutParams = params
                break
            }
        }
    }

    /**
     * Watching in dispatchTouchEvent sees the gesture even when the list consumes it. The event is
     * always passed on, so the list still scrolls.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                // Pulling the list down while it is at its top reveals the bar. The half slop lets
                // this win over a parent that would take the same drag.
                if (searchBarSearchView.visibility != View.VISIBLE && dy > touchSlop / 2f &&
                    dy > abs(event.x - downX) && recyclerView?.canScrollVertically(-1) == false
                ) {
                    searchBarSearchView.visibility = View.VISIBLE
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    fun setSearchViewInterface(searchViewInterface: SearchViewInterface) {
        this.searchViewInterface = searchViewInterface
    }

    /**
     * Clears the query (the listener then gets ""), hides the keyboard and the bar.
     */
    fun closeSearch() {
        searchBarSearchView.setQuery("", false)
        // Focus is cleared first so the field does not call the keyboard back up.
        searchBarSearchView.clearFocus()
        hideKeyboard()
        searchBarSearchView.visibility = View.GONE
    }

    private fun hideKeyboard() {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(searchBarSearchView.windowToken, 0)
    }
}
