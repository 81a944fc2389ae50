/*
 * Reuses MainActivity's setup, then swaps in the search layout.
 */
package com.elravo.chat

import android.os.Bundle

class SearchActivity : MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
    }
}
