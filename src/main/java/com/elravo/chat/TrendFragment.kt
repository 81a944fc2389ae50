package com.elravo.chat

/**
 * Bundle keys for fragment arguments; private to this file, so the same names can be reused
 * elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/** The Trends tab, in its plainest form. */
class TrendFragment : androidx.fragment.app.Fragment(R.layout.fragment_trend)
