/*
 * Shows a list of users as cards in a RecyclerView and opens another screen for the tapped user.
 * The caller creates the adapter, then must call nearByAdapter to supply the context, list,
 * layout, distance flag and target activity before the RecyclerView asks for views, since
 * userContext and userList are lateinit. getItemViewType splits rows by gender, onCreateViewHolder
 * inflates the one chosen layout for either type, and onBindViewHolder hands the user at that
 * position to UserViewHolder.bind, which fills every field and sets the click handler.
 */
package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class NearByAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both this and userList are set only by nearByAdapter; reading either before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userContext: Context
    private lateinit var userList: ArrayList<User>
    private val VIEW_TYPE_M = 1
    private val VIEW_TYPE_F = 2
    private var displayDistance = false
    /**
     * Default card layout; bind compares it with R.layout.item_user to choose between a round
     * thumbnail and a full avatar.
     */
    private var layout = R.layout.user_card
    private var activity = MessageActivity::class.java
    internal var placeholder = R.drawable.user
    /**
     * Works as the setup call: it only assigns the fields, so it must run before the adapter is
     * attached to a RecyclerView.
     */
    fun nearByAdapter(
        userContext: Context, userList: ArrayList<User>, layout:Int, displayDistance:Boolean = false, activity:Class<MessageActivity> = MessageActivity::class.java){
        this.userContext = userContext;
        this.userList = userList;
        this.layout = layout;
        this.displayDistance = displayDistance;
        this.activity = activity;
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(userContext)
        val holder: RecyclerView.ViewHolder
        // Both view types inflate the same layout into the same holder class, so the type only
        // keeps the two groups in separate recycling pools.
        if (viewType == VIEW_TYPE_M) {
            val view = layoutInflater.inflate(layout,null)
            holder = UserViewHolder(view)
        } else {
            val view = layoutInflater.inflate(layout, null)
            holder = UserViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = userList[position]
        when (holder.itemViewType) {
            VIEW_TYPE_M -> (holder as UserViewHolder).bind(user)
            VIEW_TYPE_F -> (holder as UserViewHolder).bind(user)
        }
    }

    override fun getItemCount(): Int {
        return userList.size
    }
    /**
     * A gender of exactly "m" gives VIEW_TYPE_M (1); "f", any other text or a missing value gives
     * VIEW_TYPE_F (2).
     */
    override fun getItemViewType(position: Int): Int {
        val gender=userList[position]["gender"] as String?;
        return when (gender) {
            "m" -> VIEW_TYPE_M
            else -> VIEW_TYPE_F
        }
    }

    /**
     * The id is just the row index, so position 4 gives 4L and a user's id changes when rows
     * before it are added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    inner class UserViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val userListPhoto: ImageView = itemView.findViewById(R.id.userListPhoto)
        private val userListNickname: TextView = itemView.findViewById(R.id.userListNickname)
        private val userAge: TextView = itemView.findViewById(R.id.userAge)
        private val userListGender: TextView = itemView.findViewById(R.id.userListGender)
        private val userRelation: TextView = itemView.findViewById(R.id.userRelation)
        private val distance: TextView = itemView.findViewById(R.id.userDistance)
        private val userLookingForChat: TextView = itemView.findViewById(R.id.userLookingForChat)
        private val userLookingForFriend: TextView = itemView.findViewById(R.id.userLookingForFriend)
        private val userLookingForRomance: TextView = itemView.findViewById(R.id.userLookingForRomance)
        private val lastSeen: TextView = itemView.findViewById(R.id.lastSeen)
        private val userSearchListLayout: View = itemView.findViewById(R.id.userViewLayout)
        private val online: View = itemView.findViewById(R.id.online)
        private val distanceLabel: LinearLayout = itemView.findViewById(R.id.distanceLabel)
        /**
         * Every view is reassigned on each call because the holder may still show the previous
         * user it was bound to.
         */
        internal fun bind(user: User) {
            // With the safe calls, a null App.context sets this background and the label texts
            // below to null instead of throwing.
            online.background = if(user.online)App.context?.resources?.getDrawable(R.drawable.user_online,null) else
                App.context?.resources?.getDrawable(R.drawable.user_offline,null)
            userListNickname.text = user.nickname
            userListGender.text = if (user.gender == "f") App.context?.getString(R.string.female) else App.context?.getString(R.string.male)
            // Only three relation values get their own text; anything else, null included, shows
            // the single label.
            userRelation.text = when (user.relation){
                "divorce" -> App.context?.getString(R.string.divorce)
                "widow" -> App.context?.getString(R.string.widow)
                "married" -> App.context?.getString(R.string.married)
                else -> App.context?.getString(R.string.single)
            }
            lastSeen.text = user.lastSeen;
            // Views are recycled, so each part is hidden again for a user without it.
            if(user.displayDistance) {
                distanceLabel.visibility = View.VISIBLE
                distance.text = "${user.distance} کیلومتر"
            } else distanceLabel.visibility = View.GONE

            // This second check follows the adapter-wide flag rather than the user's: with it on
            // and a distance present, the text view is made visible and the same distance text is
            // written again.
            if(displayDistance && user.distance!=null) {
                distance.visibility = View.VISIBLE
                distance.text = "${user.distance} کیلومتر"
            }
            // A null age clears the text so a recycled card does not keep the previous user's age.
            if(user.age!=null)
                userAge.text = user.age.toString()
            else userAge.text = ""
            var lookingFor = user.lookingFor as ArrayList<String>?;
            // All three tags start hidden and are then shown one by one, so a null list, or one
            // holding none of "chat", "friend" or "romance", shows no tag.
            listOf(userLookingForChat, userLookingForFriend, userLookingForRomance).forEach { it.visibility = View.GONE }
            if(lookingFor!=null) {
                if (lookingFor.contains("chat"))
                    userLookingForChat.visibility = View.VISIBLE
                if (lookingFor.contains("friend"))
                    userLookingForFriend.visibility = View.VISIBLE
                if (lookingFor.contains("romance"))
                    userLookingForRomance.visibility = View.VISIBLE
            }
            val picasso = Picasso.get()
            // The item_user layout gets the small thumb cropped to a circle by CircleTransform;
            // any other layout loads the full avatar and colours the photo background by gender,
            // R.color.f for "f" and R.color.m otherwise. user.placeHolder shows while loading and
            // again if loading fails.
            if(layout == R.layout.item_user) {
                picasso.load(user.thumb).transform(CircleTransform())
                        .placeholder(user.placeHolder)
                        .error(user.placeHolder)
                        .into(userListPhoto)
            }else{
                picasso.load(user.avatar)
                        .placeholder(user.placeHolder)
                        .error(user.placeHolder)
                        .into(userListPhoto)
                val backColor = if (user.gender == "f") App.context!!.resources.getColor(R.color.f) else
                    App.context!!.resources.getColor(R.color.m)
                userListPhoto.setBackgroundColor(backColor)
            }
            // The listener captures this bind's user, so each rebind replaces it; a tap opens the
            // activity class given to nearByAdapter with the user's objectId under the "toUser"
            // extra.
            userSearchListLayout.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    var intent = Intent(userContext,activity);
                    intent.putExtra("toUser",user.objectId.toString())
                    userContext.startActivity(intent);
                }
            })
        }
    }
}
