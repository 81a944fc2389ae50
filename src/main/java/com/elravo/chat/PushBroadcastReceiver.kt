package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.parse.ParsePushBroadcastReceiver

class PushBroadcastReceiver: ParsePushBroadcastReceiver(){

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Shows the whole intent as a toast for every broadcast received.
        Toast.makeText(context,"" + intent,Toast.LENGTH_LONG).show()
    }

    /**
     * The base class shows the push as a notification; the app-open event is recorded when the
     * user opens it (onPushOpen).
     */
    override fun onPushReceive(context: Context, intent: Intent) {
        super.onPushReceive(context, intent)
    }

    override fun onPushOpen(context: Context?, intent: Intent?) {
        super.onPushOpen(context, intent)
    }

    companion object {
        private val TAG = "MyCustomReceiver"
    }
}
