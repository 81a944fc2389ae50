/*
 * Sets up the process-wide state every screen relies on. When the process starts, it stores the
 * application context in a static property, then registers the Parse model subclasses. After that
 * it initializes Parse with a local datastore, opens a LiveQuery client and turns on debug
 * logging. Last, it saves the current installation in the background.
 */
package com.elravo.chat

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.livequery.ParseLiveQueryClient
import java.net.URI
import java.net.URISyntaxException

class App : Application() {


    companion object {

        @JvmStatic
        var context: Context? = null
            /**
             * Only App can assign this, so readers get null until onCreate has run.
             */
            private set

    }


    override fun onCreate() {
        super.onCreate()
        context = this
        // Replaces the Activity-independent value set just above with applicationContext.
        context = applicationContext
        // Subclasses are registered before Parse.initialize so that queries and pins build the
        // typed classes instead of plain ParseObject.
        ParseObject.registerSubclass(User::class.java)
        ParseObject.registerSubclass(Chat::class.java)
        ParseObject.registerSubclass(Message::class.java)
        ParseObject.registerSubclass(Plan::class.java)
        ParseObject.registerSubclass(Subscription::class.java)
        // Initialize Parse
        Parse.initialize(
                Parse.Configuration.Builder(this)
                        .applicationId("YOUR_APP_ID")
                        .server(System.getProperty("parse.server", "https://core.messenger.example/api"))
                        .enableLocalDataStore()
                        .build()
        )



        try {
            // A malformed address from the system property throws URISyntaxException, which is
            // only printed, so startup carries on without live queries.
            ParseLiveQueryClient.Factory.getClient(URI(System.getProperty("parse.livequery", "wss://core.messenger.example/api")));

        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }


        Parse.setLogLevel(Log.DEBUG);

        // Runs asynchronously, so onCreate does not wait for the network.
        ParseInstallation.getCurrentInstallation().saveInBackground();

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)


    }

    override fun onLowMemory() {
        super.onLowMemory()

    }

}
