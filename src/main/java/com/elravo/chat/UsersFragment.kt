/*
 * Builds the users screen by inflating the layout and putting three pages into a UsersPagerAdapter
 * under childFragmentManager. It then binds that adapter to the ViewPager and TabLayout and gives
 * each tab an icon. Icons come last because setupWithViewPager is the call that creates the tabs.
 */
package com.elravo.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elravo.chat.ui.main.UsersPagerAdapter
import com.google.android.material.tabs.TabLayout

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class UsersFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_users, container, false)

        val sectionsPagerAdapter = UsersPagerAdapter(this, childFragmentManager)
        sectionsPagerAdapter.addFragment(TrendFragment(), "Trends")
        sectionsPagerAdapter.addFragment(NearByFragment(), "NearBy")
        sectionsPagerAdapter.addFragment(StarFragment(), "Favorite")


        val viewPager: ViewPager = view.findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        // Index 1 opens on NearBy, the middle page.
        viewPager.currentItem = 1
        val tabs: TabLayout = view.findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
        // configure icons
        val icons = intArrayOf(R.drawable.fire, R.drawable.compass, R.drawable.star)
        for (index in 0 until tabs.tabCount) {
            tabs.getTabAt(index)?.setIcon(icons[index])
        }

        return view
    }


}
