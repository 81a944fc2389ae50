/*
 * Hosts a bottom navigation bar that swaps the fragment shown in main_container. Each handled item
 * replaces the container with one fragment instance that was created with the activity, and it
 * records that fragment in activeFragment. onCreate sets the listener before selecting the users
 * item, so the listener runs and shows UsersFragment at start. onCreate also gets Firebase
 * Analytics and asks for the Firebase instance ID token.
 */
package com.elravo.chat

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.ParseUser

open class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var textMessage: TextView? = null

    private val profileFragment: Fragment = ProfileFragment()
    private val editProfileFragment: Fragment = EditProfileFragment()
    /**
     * The same instance is shown each time; replace destroys its view, so the chat list is loaded
     * again from local storage on every return.
     */
    private val chatFragment: Fragment = ChatFragment()
    private val nearByFragment: Fragment = UsersFragment()
    private val subscriptionFragment: Fragment = SubscriptionFragment()
    private val settingFragment: Fragment = SettingFragment()
    private val fm: FragmentManager = supportFragmentManager
    private var activeFragment: Fragment = nearByFragment
    /**
     * The non-null cast throws if no user is logged in when the activity is constructed.
     */
    private var currentUser: User = ParseUser.getCurrentUser() as User
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_profile -> {
                fm.beginTransaction().replace(R.id.main_container, profileFragment).commit()
                activeFragment = profileFragment
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_chat -> {
                fm.beginTransaction().replace(R.id.main_container, chatFragment).commit()
                activeFragment = chatFragment
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_users -> {
                fm.beginTransaction().replace(R.id.main_container, nearByFragment).commit()
                activeFragment = nearByFragment
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_subscription -> {
                fm.beginTransaction().replace(R.id.main_container, subscriptionFragment).commit()
                activeFragment = subscriptionFragment
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_settings -> {
                fm.beginTransaction().replace(R.id.main_container, settingFragment).commit()
                activeFragment = settingFragment
                return@OnNavigationItemSelectedListener true
            }
        }
        // Returning false for any other id keeps the bar from marking that item selected.
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // The listener must already be set for this selection to replace the container.
        navView.selectedItemId = R.id.navigation_users

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // On a failed token request nothing further is done.
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    getString(R.string.gcm_defaultSenderId, token)

                })
    }

}
