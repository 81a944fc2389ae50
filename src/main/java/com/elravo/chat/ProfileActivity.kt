/*
 * Shows another user's profile full screen: onCreate reads that user's objectId from the "toUser"
 * extra, loads the User with a blocking query and fills the nickname, age, gender, relation,
 * looking-for labels and photo from it. toUser is the state that the later handlers share, so it
 * must be loaded before any click can use it. The message button passes the same id on to
 * MessageActivity under the same "toUser" key. The favorite menu item adds that user to the current
 * user's favoriteList and saves it in the background.
 */
package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.parse.ParseException
import com.parse.ParseUser
import com.squareup.picasso.Picasso

class ProfileActivity : AppCompatActivity() {

    private var userNickname: String? = null
    private var userProfilePhoto: String? = null
    /**
     * Read when the activity is constructed, so a user must already be logged in and the current
     * user object must be a User for the cast to succeed.
     */
    internal var currentUser = ParseUser.getCurrentUser() as User
    private var lookingFor: String? = null
    private var toUser: User? = null
    /**
     * Starts as the generic users drawable and is replaced by the profile's own placeholder before
     * the photo loads.
     */
    private var placeholder = com.elravo.chat.R.drawable.users

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra carries the objectId as a String, and the cast throws if it is missing.
        val userId = intent.getSerializableExtra("toUser") as String
        val query = ParseUser.getQuery()
        // ParseQuery.get waits for the server and throws ParseException when no user has this id
        // or the server can't be reached; the screen then closes, so everything below runs only
        // with a loaded toUser.
        toUser = try { query.get(userId) as User } catch (e: ParseException) { finish(); return }

        setContentView(R.layout.activity_profile_fullscreen)



        val online = findViewById<TextView>(R.id.online)
        val offline = findViewById<TextView>(R.id.offline)
        val nickname = findViewById<TextView>(R.id.nickname)
        val gender = findViewById<TextView>(R.id.gender)
        val relation = findViewById<TextView>(R.id.relation)
        val age = findViewById<TextView>(R.id.age)
        var chat = findViewById<TextView>(R.id.chat)
        var friend = findViewById<TextView>(R.id.friend)
        var romance = findViewById<TextView>(R.id.romance)


        val fabMessage = findViewById<Button>(R.id.action_message)
        val fabFavorite =  findViewById<Button>(R.id.action_favorite)

        val toolbar = findViewById<Toolbar>(R.id.profile_toolbar)

        setSupportActionBar(toolbar)
        var actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayShowCustomEnabled(true)
        actionbar?.setDisplayShowTitleEnabled(false)
        actionbar?.setDisplayShowHomeEnabled(false)
        // The navigation arrow behaves exactly like the back button.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the action bar supplies the custom view's layout params.
        actionbar?.setCustomView(mInflater.inflate(R.layout.toolbar_profile, null))


        userProfilePhoto = toUser!!.avatar
        placeholder = toUser!!.placeHolder

        online.visibility = View.VISIBLE

        nickname.text = toUser!!.nickname
        // The year is parsed with toInt, so a non-numeric year throws NumberFormatException before
        // the age label is set, and the label shows toUser.age rather than a value computed from
        // these fields.
        var birthDay = toUser!!.getJSONObject("birthDay")
        if (birthDay != null) {
            var birthYear = birthDay.getString("year").toInt()
            var birthMonth = birthDay.getInt("month")
            var toYear = toUser!!.age
            age.setText("${toYear}")
        }
        // Only the codes "m" and "f" are mapped, and any other value leaves the label as the
        // layout defines it.
        when (toUser!!.gender) {
            "m" -> {
                gender.setText(this.getString(R.string.male))
            }
            "f" -> {
                gender.setText(this.getString(R.string.female))
            }
            else -> ""
        }
        when (toUser!!.relation) {
            "single" -> {
                relation.setText(this.getString(R.string.single))
            }
            "married" -> {
                relation.setText(this.getString(R.string.married))
            }
            "divorce" -> {
                relation.setText(this.getString(R.string.divorce))
            }
            "widow" -> {
                relation.setText(this.getString(R.string.widow))
            }
            else -> ""
        }

        // Each known tag reveals its own label, so a list of ["chat", "romance"] shows chat and
        // romance and leaves friend untouched, and a null list changes none of them.
        val arrayList = toUser!!.lookingFor as java.util.ArrayList<String>?

        if(arrayList!= null) {
            if(arrayList.contains("chat")) { chat.visibility = View.VISIBLE }
            if(arrayList.contains("friend")) { friend.visibility = View.VISIBLE }
            if(arrayList.contains("romance")) { romance.visibility = View.VISIBLE }
        }

        // Picasso shows the profile's placeholder while loading and falls back to the generic
        // users drawable if the load fails.
        Picasso.get().load(userProfilePhoto).placeholder(placeholder).error(R.drawable.users)
                .into(findViewById<ImageView>(R.id.profilePhoto))


        fabMessage.setOnClickListener {
                val intent = Intent(this, MessageActivity::class.java)
                intent.putExtra("toUser", toUser!!.objectId.toString())
                startActivity(intent)
        }

        fabFavorite.setOnClickListener(View.OnClickListener {
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.profile_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled: Boolean
        when (item.itemId) {
            R.id.action_favorite -> {
                // Adds this user to the favoriteList relation that the favorites tab lists, as the
                // chat screen's favorite item does, keeping earlier ones; the save runs with no
                // callback.
                currentUser.getRelation<User>("favoriteList").add(toUser!!)
                currentUser.saveInBackground()
                return true
            }
            // Report and block consume the click by returning true and take no further action.
            R.id.action_report -> {
                return true
            }
            R.id.action_block -> {
                return true
            }

            else -> {
                // Every other item, including the home button, is handled by the superclass.
                handled = super.onOptionsItemSelected(item)
            }
        }
        return handled
    }
}
