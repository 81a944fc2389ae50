package com.elravo.chat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class SubscriptionActivity : AppCompatActivity(){
    private val fm: FragmentManager = supportFragmentManager
    private val subscriptionFragment: Fragment = SubscriptionFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the edit profile layout, which must contain R.id.container.
        setContentView(R.layout.activity_edit_profile)
        // Adds the fragment on the first create only; a recreated activity has the restored one.
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.container, subscriptionFragment).commit()
    }
}
