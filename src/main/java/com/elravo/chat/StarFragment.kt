package com.elravo.chat

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.ParseException
import com.parse.ParseUser

/**
 * Unused argument keys; nothing in this file reads them.
 */
private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class StarFragment : Fragment() {
    lateinit var starRecyclerView: RecyclerView
    private lateinit var users : ArrayList<User>
    private lateinit var swiperefresh : SwipeRefreshLayout
    /**
     * Cast fails at construction if no user is logged in or the current user is not a User
     * subclass instance.
     */
    internal var currentUser = ParseUser.getCurrentUser() as User
    private var adapter : NearByAdapter= NearByAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_star, container, false)
    }
    @SuppressLint("CutPasteId")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        starRecyclerView = view.findViewById(R.id.starRecyclerView)
        swiperefresh = view.findViewById(R.id.swiperefresh)
    }
    override fun onResume() {
        super.onResume()
        // Re-registered on every resume; the listener reloads the same favorites.
        swiperefresh.setOnRefreshListener(RefreshListener(this))
        getUsers()
    }
    /**
     * Runs query.find on a thread of its own, so neither caller waits for the network on the main
     * thread; the list is shown back on the main thread.
     */
    fun getUsers(){ Thread(Runnable {
        val relation = currentUser.getRelation<User>("favoriteList")
        val query = relation.query
        // Page size of 1000; the loop below relies on a full page meaning more rows may follow.
        query.limit = 1000
        val userList = ArrayList<User>()
        // Page through the relation 1000 entries at a time until a short page is returned
        try {
            do {
                val page = query.find()
                userList.addAll(page)
                // A page of exactly 1000 triggers one more fetch, which returns a short or empty
                // page and ends the loop.
                if (page.size >= 1000) {
                    query.skip = query.skip + 1000
                } else {
                    break
                }
            } while (true);
        } catch (e: ParseException) {
            // A missing relation yields an empty list instead of an error; any other Parse error
            // keeps the list as it was and only stops the spinner.
            if (e.code != ParseException.OBJECT_NOT_FOUND) {
                activity?.runOnUiThread { swiperefresh.isRefreshing = false }
                return@Runnable
            }
        }
        activity?.runOnUiThread {
            users = userList
            initAdapter(users)
        }
    }).start() }
    private fun initAdapter(usersList: ArrayList<User>) {
        when{
            users.size > 0 -> {
                starRecyclerView.layoutManager = LinearLayoutManager(activity)
                val dividerItemDecoration = DividerItemDecoration(starRecyclerView.context, DividerItemDecoration.VERTICAL)
                // The divider is added on the first list only, so refreshes keep one.
                if (starRecyclerView.itemDecorationCount == 0) starRecyclerView.addItemDecoration(dividerItemDecoration)
                adapter = NearByAdapter()
                adapter.nearByAdapter(requireContext(), users, R.layout.item_user, false,
                    MessageActivity::class.java)
                starRecyclerView.adapter = adapter
            }
            // With no favorites left the earlier list is taken away.
            else -> starRecyclerView.adapter = null
        }
        // Always clears the spinner, including when the list is empty.
        onRefreshComplete(users)
    }
    private fun onRefreshComplete(users: ArrayList<User>) {
        adapter.notifyDataSetChanged()
        swiperefresh.isRefreshing = false
    }
}
