/*
 * Shows the current user's chats in a RecyclerView, filled first from the Parse local datastore
 * and then by network polling. onViewCreated connects the swipe gesture and the refresh button to
 * a network fetch, then loads the pinned chats. onResume posts updateChatTask on a main-looper
 * Handler, and the task reposts itself every 60 seconds until onPause removes it. getChatList
 * queries Chat objects newest first. For network results it sets each chat's toUser to the other
 * participant and replaces the "chats" pin group, and any non-empty list goes to initAdapter and
 * onRefreshComplete.
 */
package com.elravo.chat

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
val CHAT_LIST_LABEL = "chatList"

/**
 * A simple [Fragment] subclass.
 */
class ChatFragment : Fragment() {
    /**
     * Read once when the fragment is constructed; the non-null cast throws if no user is logged
     * in.
     */
    internal var currentUser: User = ParseUser.getCurrentUser() as User
    lateinit var chatRecyclerView : RecyclerView
    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var refresh: MaterialButton
    /**
     * Replaced, never mutated, by the query callbacks; reading it before the first successful
     * query throws.
     */
    internal lateinit var chatList : List<Chat>
    /**
     * A single adapter instance lives as long as the fragment, so each poll rebinds the same
     * adapter instead of creating a new one.
     */
    private var adapter: ChatAdapter = ChatAdapter()
    private lateinit var  mainHandler: Handler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Made here so it exists before onResume first posts updateChatTask.
        mainHandler = Handler(Looper.getMainLooper())


        this.chatRecyclerView = view.findViewById(R.id.chatRecyclerView)
        this.refresh = view.findViewById(R.id.refresh)
        this.swiperefresh = view.findViewById(R.id.swiperefresh)

        this.swiperefresh.setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener{
                    override fun onRefresh() {
                        getChatList("network")
                    }
                }
        )

        this.refresh.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        swiperefresh.isRefreshing = true
                        getChatList("network")
                    }
                }
        )
        // The local query shows the last pinned network result at once; init defaults to true, so
        // the adapter is set up from it.
        this.getChatList("local")
    }

    override fun onStart() {
        super.onStart()
    }

    private val updateChatTask: Runnable = object : Runnable {
        override fun run() {

            swiperefresh.isRefreshing = true
            // init is true on every tick, so each poll that returns chats gives the adapter the
            // new list.
            getChatList("network", true);
            // 60000 ms is 60 seconds; the chain only ends when onPause removes the pending post.
            mainHandler.postDelayed(this, 60000);
        }
    }

    override fun onPause() {

        super.onPause()
        // Removes the queued tick so no polling happens while the fragment is not resumed.
        mainHandler.removeCallbacks(updateChatTask)
    }
    override fun onResume() {

        super.onResume()
        // The first tick runs right away; pairing with onPause keeps at most one chain of ticks
        // queued.
        mainHandler.post(updateChatTask)
    }
    /**
     * Sorts by updatedAt, not timestamp, and sets up the adapter only when action is "init"; other
     * actions just notify it.
     */
    private fun chatList(action: String = "init") {
        val query = ParseQuery.getQuery(Chat::class.java)
        query.include("participants")
        query.include("lastMessage")
        query.orderByDescending("updatedAt")
        query.findInBackground(FindCallback<Chat> { objects, e ->
            if (e == null) {
                chatList = objects as ArrayList<Chat>;
                this@ChatFragment.onRefreshComplete(chatList);
                if(action == "init") this@ChatFragment.initAdapter(chatList);
            }
        })
    }

    /**
     * Gets chats from the cloud function "Chat", stores them in the "chats" pin group and then
     * reloads from the local datastore.
     */
    private fun updateChatList(){
        val params = HashMap<String, String>()
        params["to"] = ""

        ParseCloud.callFunctionInBackground("Chat", params, object : FunctionCallback<List<Chat>?> {
            override fun done(objects: List<Chat>?, e: ParseException?) {

                if (e == null && objects != null) {
                    chatList = objects;
                    // Pinning runs inside the unpin callback, so it starts only after the old
                    // group is cleared.
                    ParseObject.unpinAllInBackground(
                            "chats",
                            object : DeleteCallback {
                                override fun done(e: ParseException?) {
                                    ParseObject.pinAllInBackground("chats", objects);
                                }
                            })
                    this@ChatFragment.getChatList("local")
                }
            }
        })

    }

    /**
     * Any origin other than "network" reads the local datastore; init decides whether the adapter
     * is set up again from the result.
     */
    private fun getChatList(origin: String = "network", init: Boolean = true){
        Thread(Runnable {
            val query = ParseQuery.getQuery(Chat::class.java)
            // The pointer includes are needed only on the network path, because local reads return
            // the objects as they were pinned.
            if(origin == "network") {
                query.include("participants")
                query.include("lastMessage")
                query.include("unread")
                query.include("from")
                query.include("to")
                query.fromNetwork()
            } else {
                query.fromLocalDatastore()
            }

            query.orderByDescending("timestamp")
            query.findInBackground(FindCallback<Chat> { objects, e ->
                if (e == null) {
                    this@ChatFragment.chatList = ArrayList<Chat>()
                    if(origin == "network") {

                        // Example: a chat from A to the current user has to equal to currentUser,
                        // so toUser becomes A; a chat the current user sent to B gets toUser B.
                        for(i in 0 until objects.size){
                            if(objects[i].to != currentUser){
                                objects[i].toUser = objects[i].to
                            } else {
                                objects[i].toUser = objects[i].from
                            }
                            objects[i].toUser
                        }
                        // Only network results are pinned, so the next local query returns exactly
                        // this latest list.
                        ParseObject.unpinAllInBackground(
                                "chats",
                                object : DeleteCallback {
                                    override fun done(e: ParseException?) {

                                        ParseObject.pinAllInBackground("chats", objects, object : SaveCallback{
                                            override fun done(e: ParseException?) {
                                                Log.d("DEBUG", "pins: " + objects.size)
                                            }
                                        });
                                    }
                                })
                    }
                    // An empty result leaves chatList as the new empty list and the adapter as it
                    // was.
                    if(objects.isNotEmpty()) {
                        this@ChatFragment.chatList = objects;
                        // With init false the adapter keeps its old list reference and only gets
                        // notified.
                        if (init)
                            this@ChatFragment.initAdapter(this@ChatFragment.chatList);
                        this@ChatFragment.onRefreshComplete(this@ChatFragment.chatList);

                    }
                }
                // The refresh indicator stops on every answer, an empty or failed one too.
                swiperefresh.isRefreshing = false
            })


        }).start()
    }

    /**
     * Hands the adapter the chatList field, not the chats argument; every caller here passes that
     * same list.
     */
    internal fun initAdapter(chats: List<Chat>) {
        try {
            this.chatRecyclerView.setHasFixedSize(true)
            // The layout manager, the divider and the adapter are set on the first call only, so
            // each poll keeps the scroll position and one divider; later lists reach the same
            // adapter, which onRefreshComplete notifies.
            if (this.chatRecyclerView.layoutManager == null) this.chatRecyclerView.setLayoutManager(LinearLayoutManager(this.activity))
            // A new divider is built on each call but added only while the list has none.
            val dividerItemDecoration =
                DividerItemDecoration(this.chatRecyclerView.getContext(), DividerItemDecoration.VERTICAL)
            if (this.chatRecyclerView.itemDecorationCount == 0) this.chatRecyclerView.addItemDecoration(dividerItemDecoration)
            this.adapter.chatAdapter(this.requireContext(), this.chatList)
            if (this.chatRecyclerView.adapter == null) this.chatRecyclerView.adapter = this.adapter
        } catch (e: Exception) {
        }
    }
    /**
     * Redraws the whole list, because the adapter gets no per-item change events.
     */
    internal fun onRefreshComplete(chats: List<Chat>) {
        adapter.notifyDataSetChanged()
        swiperefresh.isRefreshing = false
    }
}
