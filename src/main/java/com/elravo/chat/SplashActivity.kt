/*
 * Picks the first screen to open. If Parse has a cached user, that user is refreshed from the
 * server and pinned locally before routing. Any fetch error logs the user out and opens Auth with
 * the "Logout" action. Routing sends unauthenticated users to Auth, incomplete profiles to
 * SignupActivity in "signup" mode, users without a "photo" file to ProfilePhotoActivity, and
 * everyone else to MainActivity. Every path finishes the splash screen.
 */
package com.elravo.chat

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.GetCallback
import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser

class SplashActivity : AppCompatActivity() {
    private var currentUser: User? = ParseUser.getCurrentUser() as User?
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (this.currentUser != null) {
            this.currentUser!!.fetchInBackground(object : GetCallback<User> {
                override fun done(user: User?, e: ParseException?) {
                    if (e == null) {
                        // Pinning keeps the refreshed user in Parse's local datastore.
                        this@SplashActivity.currentUser?.pin()
                        this@SplashActivity.splash()
                    } else {
                        // Every fetch error, an invalid session (209) among them, leads to one
                        // logout and one Auth launch.
                        handleInvalidSessionToken()
                    }
                }
            })
        } else {
            splash()
        }
    }

    private fun handleInvalidSessionToken() {
        // Auth is opened inside the callback whether or not logout reported an error.
        ParseUser.logOutInBackground(object : LogOutCallback {
            override fun done(e: ParseException?) {
                val intent = Intent(this@SplashActivity, Auth::class.java)
                intent.putExtra("action", "Logout")
                startActivity(intent)
                finish()
            }
        })
    }

    private fun splash() {
        if (this.currentUser != null && this.currentUser!!.isAuthenticated) {
            // Comparing with true treats a missing or null "isCompleted" as an incomplete profile.
            if(this.currentUser?.get("isCompleted") == true){
                if(this.currentUser?.getParseFile("photo") == null){
                    startActivity(Intent(this, ProfilePhotoActivity::class.java))
                    finish()
                }else{
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }else{
                val intent = Intent(this, SignupActivity::class.java)
                intent.putExtra("action", "signup")
                startActivity(intent)
                finish()
            }
        } else {
            startActivity(Intent(this, Auth::class.java))
            finish()
        }
    }
}
