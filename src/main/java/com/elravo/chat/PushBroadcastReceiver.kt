package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.parse.ParseAnalytics
import com.parse.ParsePushBroadcastReceiver

class PushBroadcastReceiver: ParsePushBroadcastReceiver(){

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Shows the whole intent as a toast for every broadcast received.
        Toast.makeText(context,"" + intent,Toast.LENGTH_LONG).show()
    }

    /**
     * Without a call to super, this only records an app-open event and the push is not shown by
     * the base class.
     */
    override fun onPushReceive(context: Context, intent: Intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }

    override fun onPushOpen(context: Context?, intent: Intent?) {
        super.onPushOpen(context, intent)
    }

    companion object {
        private val TAG = "MyCustomReceiver"
    }
}
