/*
 * Passes each swipe-to-refresh gesture to the fragment, which reloads its users.
 */
package com.elravo.chat

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListener(private val fragment: StarFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.getUsers()
    }
}
