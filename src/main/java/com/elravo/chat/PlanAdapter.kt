/*
 * Lists purchasable plans in a RecyclerView and starts a subscription when a plan's button is
 * tapped. planAdapter must run first to set the lateinit context and list; each row's
 * PlanViewHolder shows the title and price, and its button sends the plan's pid to a Parse cloud
 * function whose result is opened as a URI.
 */
package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException

class PlanAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var planContext: Context
    private lateinit var planList: List<Plan>
    private val VIEW_TYPE_V = 1
    private val VIEW_TYPE_G = 2
    /**
     * Setup call that only stores its arguments; the RecyclerView reads planList afterwards for
     * the item count and for binding.
     */
    fun planAdapter(userContext: Context,planList:List<Plan>) {
        this.planContext = userContext
        this.planList = planList
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(planContext)
        val holder: RecyclerView.ViewHolder
        // Both types inflate item_plan into PlanViewHolder, so the type only separates the
        // recycling pools.
        if (viewType == VIEW_TYPE_V) {
            val view = layoutInflater.inflate(R.layout.item_plan,null)
            holder = PlanViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.item_plan, null)
            holder = PlanViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val plan = planList[position]
        when (holder.itemViewType) {
            VIEW_TYPE_V -> (holder as PlanViewHolder).bind(plan)
            VIEW_TYPE_G -> (holder as PlanViewHolder).bind(plan)
        }
    }

    override fun getItemCount(): Int {
        return planList.size
    }
    /**
     * Only a "type" of exactly "vip" gives VIEW_TYPE_V (1); any other value or none gives
     * VIEW_TYPE_G (2).
     */
    override fun getItemViewType(position: Int): Int {
        val type=planList[position]["type"] as String?;
        return when (type) {
            "vip" -> VIEW_TYPE_V
            else -> VIEW_TYPE_G
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    inner class PlanViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)
        private val price: TextView = itemView.findViewById(R.id.price)
        private val purchase: Button = itemView.findViewById(R.id.purchase)
        internal fun bind(plan: Plan) {
            title.text = plan.title
            price.text = plan.price
            purchase.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                        val param = HashMap<String, String>()
                        // The pid getter never yields null, so a plan without a pid sends the
                        // string "null".
                        param["pid"] = plan.pid.toString();
                        // The cloud function returns a URL that is opened in the browser.
                        ParseCloud.callFunctionInBackground("addSubscription", param, object: FunctionCallback<String> {
                            override fun done(result: String?, error: ParseException?) {
                                // On error nothing is shown or logged; only a successful call
                                // opens the result with ACTION_VIEW.
                                if(error == null){
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(result)
                                    planContext.startActivity(intent)
                                }
                            }
                        })
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            })
        }
    }
}
