/*
 * Shows the current user's subscription, or a list of plans when the user has none or it is no
 * longer valid. onCreateView binds every view, then onViewCreated picks which section to show. The
 * plan path runs a background Parse query whose callback refills planList and hands it to
 * runPlanAdapter, which builds the RecyclerView adapter.
 */
package com.elravo.chat

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class SubscriptionFragment : Fragment() {
    private lateinit var planRecyclerView: RecyclerView
    private lateinit var planAdapter: PlanAdapter
    private var planList : ArrayList<Plan> = ArrayList()
    private lateinit var subscriptionTitle: TextView
    private lateinit var subscriptionStart : TextView
    private lateinit var subscriptionEnd: TextView
    private lateinit var subscriptionType: TextView
    private lateinit var subscriptionDays: TextView
    private lateinit var subscriptiondetail : LinearLayout
    /**
     * Read once when the fragment is created; the cast needs a logged-in User, and a null current
     * user makes it throw.
     */
    internal var currentUser = ParseUser.getCurrentUser() as User
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_subscription, container, false)
        planRecyclerView = rootView.findViewById(R.id.planRecyclerView)
        subscriptiondetail = rootView.findViewById(R.id.subscriptiondetail)
        subscriptionTitle = rootView.findViewById(R.id.title)
        subscriptionStart = rootView.findViewById(R.id.start)
        subscriptionEnd = rootView.findViewById(R.id.end)
        subscriptionType = rootView.findViewById(R.id.type)
        subscriptionDays = rootView.findViewById(R.id.days)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isValid is worked out afresh on each read from expire and status against the clock, so a
        // subscription that has just expired falls into the plan branch.
        if (currentUser.subscription != null && currentUser.subscription!!.isValid!!){
            val subscription = currentUser.subscription
            subscriptiondetail.visibility = View.VISIBLE
            // Reading plan may fetch the linked Plan from the server before its title is set.
            subscriptionTitle.text = subscription?.plan?.title
            subscriptionStart.text = subscription?.start
            subscriptionEnd.text = subscription?.end
            subscriptionType.text = subscription?.type
            // The day count is shown with a fixed suffix after it.
            subscriptionDays.text = "${subscription?.days} روز"
        }else{
            planRecyclerView.visibility = View.VISIBLE
            planList()
        }
    }
    private fun planList(){
        ParseQuery.getQuery(Plan::class.java).findInBackground(object : FindCallback<Plan> {
            override fun done(plans:List<Plan>?, e: ParseException?) {
                // On an error the callback does nothing, so the list and screen stay as they were.
                if (e == null) {
                    // A fresh list replaces the old one, so plans are never added twice.
                    planList = ArrayList()
                    planList.addAll(plans!!)
                    runPlanAdapter()
                }
            }
        })
    }
    /**
     * The callback can arrive after the fragment has left its activity; requireContext then
     * throws, and the catch only prints the stack trace.
     */
    private fun runPlanAdapter() {
        try {
            this.planRecyclerView.layoutManager = LinearLayoutManager(activity)
            this.planAdapter = PlanAdapter()
            this.planAdapter.planAdapter(requireContext(), this.planList)
            this.planRecyclerView.adapter = this.planAdapter
            // planList runs only from onViewCreated, so each new RecyclerView gets one margin
            // decoration.
            this.planRecyclerView.addItemDecoration(MarginItemDecoration(20))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun alertDisplayer(title: String?, message: String?) {
        AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                "OK"
            ) { dialog, which -> dialog.cancel() }
            .create()
            .show()
    }
}
