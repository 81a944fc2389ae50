/*
 * Lets the user set filters for nearby users (age range, distance, gender, online only, sort
 * order), sends them to the "nearMe" cloud function and shows the returned users one at a time. A
 * search sorted by distance first gets a fresh device fix through AirLocation and saves it on the
 * current user before querying; a search sorted by last seen uses the stored location. All filter
 * fields, plus the paging offset skip, are shared between the view listeners and userList(): every
 * filter change resets skip to 0, and each successful call adds the number of users returned. When
 * the fetched users run out, the filter panel comes back. Activity and permission results must be
 * forwarded to airLocation so that its location request can finish.
 */
package com.elravo.chat

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import mumayank.com.airlocationlibrary.AirLocation

class NearByFragment : Fragment() {

    /**
     * Read when the fragment is constructed, so a logged-in current user of type User must exist
     * by then, or the cast throws.
     */
    internal var currentUser: User = ParseUser.getCurrentUser() as User
    /**
     * Holds the users from the last successful nearMe call; the Next button removes each one after
     * it has been shown.
     */
    private lateinit var userList: ArrayList<User>
    /**
     * Replaced by the tag of whichever gender toggle button is checked.
     */
    private var gender = "a"
    /**
     * The defaults match the bounds set on ageSlider in onCreateView.
     */
    private var minAge = 17
    private var maxAge = 100
    var sortBy = "distance"
    private var online = false
    /**
     * Offset sent to nearMe.
     */
    private var skip = 0
    /**
     * Kilometres, as distanceLabel shows.
     */
    private var distance = 500
    /**
     * Starts from the location saved on the user and is replaced by a fresh fix on each
     * distance-sorted search; it may be null when sent.
     */
    var userLocation: ParseGeoPoint? = currentUser.getParseGeoPoint("location")

    /**
     * Created anew on each distance-sorted search; the two result callbacks at the end forward to
     * it.
     */
    lateinit var airLocation: AirLocation

    private lateinit var nearByRecyclerView: RecyclerView
    private lateinit var contextView: View
    private lateinit var filter: LinearLayout
    private lateinit var next: MaterialButton
    private lateinit var nearByAdapter: NearByAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_near_by, container, false)

        contextView = view.findViewById(R.id.layout)

        nearByRecyclerView = view.findViewById(R.id.nearByRecyclerView)
        filter = view.findViewById(R.id.filter)
        next = view.findViewById(R.id.next)

        val distanceLabel: TextView = view.findViewById(R.id.distanceLabel)
        val sortByLastSeen: SwitchCompat = view.findViewById(R.id.sortByLastSeen)
        val sortByDistance: SwitchCompat = view.findViewById(R.id.sortByDistance)
        val onlyOnline: SwitchCompat = view.findViewById(R.id.onlyOnline)
        val minAgeLabel: TextView = view.findViewById(R.id.minAgeLabel)
        val maxAgeLabel: TextView = view.findViewById(R.id.maxAgeLabel)
        val ageSlider: io.apptik.widget.MultiSlider = view.findViewById(R.id.ageSlider)
        val search: MaterialButton = view.findViewById(R.id.search)

        ageSlider.setMax(100, true)
        ageSlider.setMin(17, true)

        // The labels are read after the bounds are set, so they show the thumbs' starting values.
        minAgeLabel.text = ageSlider.getThumb(0).value.toString()
        maxAgeLabel.text = ageSlider.getThumb(1).value.toString()

        ageSlider.setOnThumbValueChangeListener(object : io.apptik.widget.MultiSlider.SimpleChangeListener() {
            override fun onValueChanged(
                multiSlider: io.apptik.widget.MultiSlider,
                thumb: io.apptik.widget.MultiSlider.Thumb,
                thumbIndex: Int, value: Int
            ) {
                // Any change to either thumb restarts paging from the first user.
                skip = 0
                if (thumbIndex == 0) {
                    minAgeLabel.text = value.toString()
                    minAge = value
                } else {
                    maxAgeLabel.text = value.toString()
                    maxAge = value
                }
            }
        })

        onlyOnline.setOnCheckedChangeListener { _, isChecked ->
            online = isChecked
            skip = 0
        }

        val distanceSlider: com.google.android.material.slider.Slider = view.findViewById(R.id.distanceSlider)
        distanceSlider.addOnChangeListener { _, value, _ ->
            distance = value.toInt()
            skip = 0
            distanceLabel.text = distance.toString() + " Km"
        }

        // The two sort switches are kept mutually exclusive through each other's listeners.
        // Checking last seen sets sortByDistance to false, which runs this listener with false:
        // the distance slider and onlyOnline are disabled and sortBy is left as it was. Control
        // then returns and sortBy becomes "lastseen". The reassignments of the switches' own state
        // change nothing, so the listeners stop there.
        sortByDistance.setOnCheckedChangeListener { buttonView, isChecked ->
            distanceSlider.isEnabled = isChecked
            sortByLastSeen.isChecked = !isChecked
            sortByDistance.isChecked = isChecked
            // A disabled onlyOnline switch keeps its last value, and online is still sent with
            // that value.
            onlyOnline.isEnabled = isChecked
            if (isChecked)
                sortBy = "distance"
            skip = 0
        }

        sortByLastSeen.setOnCheckedChangeListener { buttonView, isChecked ->
            sortByDistance.isChecked = !isChecked
            sortByLastSeen.isChecked = isChecked
            if (isChecked)
                sortBy = "lastseen"
            skip = 0 }

        // Running this listener at start sets distance sort with the slider and the online switch
        // enabled.
        sortByDistance.isChecked = true

        val toggleButton: MaterialButtonToggleGroup = view.findViewById(R.id.toggle_gender_group)
        toggleButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
            val checkedButtonId = group.checkedButtonId
            if (checkedButtonId != -1) {
                val button: MaterialButton = view.findViewById(checkedButtonId)
                gender = button.tag.toString()
            }
            skip = 0
        }

        search.setOnClickListener {

            if (sortBy == "distance") {

                val responseCallback = object : AirLocation.Callbacks {

                    override fun onSuccess(location: Location) {
                        // The fix is stored both on the user and in userLocation, which userList()
                        // sends as a parameter.
                        userLocation = ParseGeoPoint(location.latitude, location.longitude)
                        currentUser.put("location", userLocation!!)
                        currentUser.saveInBackground(object : SaveCallback {
                            // userList() runs after the save finishes, whether or not it
                            // succeeded.
                            override fun done(e: ParseException?) {
                                userList()
                            }
                        })
                    }

                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        // Any location failure ends the search with the location dialog and no
                        // query.
                        locationRequire()
                    }
                }

                airLocation = AirLocation(requireActivity(), true, true, responseCallback)

            } else {
                userList()
            }

        }

        return view
    }

    /**
     * Sends every current filter value and skip to the cloud function. On failure, the text of the
     * error message chooses the reaction.
     */
    internal fun userList() {

        val params = HashMap<String, Any?>()

        params.put("location", userLocation)
        params.put("minAge", minAge)
        params.put("maxAge", maxAge)
        params.put("distance", distance)
        params.put("gender", gender)
        params.put("sortBy", sortBy)
        params.put("online", online)
        params.put("skip", skip)

        // On success the returned count is added to skip, so the next search with the same filter
        // continues after the users already shown instead of repeating them; changing a filter
        // starts the search again from its first user.
        ParseCloud.callFunctionInBackground("nearMe", params, object : FunctionCallback<ArrayList<User>> {
            override fun done(users: ArrayList<User>?, e: ParseException?) {
                if (e == null) {
                    // Example: with skip 0 and 10 users returned, skip becomes 10 for the next
                    // search with the same filters.
                    skip += users!!.size
                    userList = users
                    // Pins the fetched users to Parse's local datastore in the background.
                    ParseObject.pinAllInBackground(userList)
                    runUserAdapter()
                } else {
                    when(e.message) {
                        "locationrequired" -> {
                            locationRequire()
                            return
                        }
                        "reqsub" ->
                            Snackbar.make(contextView,
                                "برای مشاهده تعداد بیشتر، باید عضویت ویژه داشته باشید.",
                                Snackbar.LENGTH_SHORT).show()
                        else -> Snackbar.make(contextView,
                            "خطا در نمایش کاربران نزدیک",
                            Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Swaps the filter panel for the result list and shows the first fetched user. Any exception
     * here is only printed, and the views stay as they were.
     */
    private fun runUserAdapter() {

        try {

            hideFilter()

            val context = activity

            nearByRecyclerView.layoutManager = LinearLayoutManager(context)
            val dividerItemDecoration = DividerItemDecoration(nearByRecyclerView.context,
                DividerItemDecoration.VERTICAL)
            // The divider is added on the first search only, so repeated searches keep one.
            if (nearByRecyclerView.itemDecorationCount == 0) nearByRecyclerView.addItemDecoration(dividerItemDecoration)

            // A new adapter is built each time, with a one-element list, so the card shows a
            // single user.
            nearByAdapter = NearByAdapter()
            var userArrayList: ArrayList<User> = ArrayList()

            if (userList.isNotEmpty()) {
                userArrayList.add(userList.first())
                nearByAdapter.nearByAdapter(this.requireContext(),
                    userArrayList,
                    R.layout.user_card,
                    true,
                    MessageActivity::class.java)
                nearByRecyclerView.adapter = nearByAdapter

                // Shows the fetched users one at a time; the shown one is dropped before the next
                next.setOnClickListener {
                    // Example: userList [A, B, C] with A shown becomes [B, C], and B is shown
                    // next.
                    userList.removeAll(userArrayList)
                    if (userList.isNotEmpty()) {
                        userArrayList = ArrayList()
                        userArrayList.add(userList[0])
                        nearByAdapter.nearByAdapter(this.requireContext(),
                            userArrayList,
                            R.layout.user_card,
                            true,
                            MessageActivity::class.java)
                        nearByRecyclerView.adapter = nearByAdapter
                    } else if (currentUser.subscription == null) {
                        Snackbar.make(contextView,
                            "برای مشاهده تعداد بیشتر، باید عضویت ویژه داشته باشید.",
                            Snackbar.LENGTH_SHORT)
                            .setAnchorView(R.id.nav_view).show()
                        displayFilter() }
                    else {
                        displayFilter()
                    }
                }
            } else {
                // An empty result goes straight back to the filter panel.
                displayFilter()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * displayFilter and hideFilter are exact opposites: one of the result views (list and Next
     * button) or the filter panel is visible at a time.
     */
    private fun displayFilter() {
        nearByRecyclerView.visibility = View.GONE
        next.visibility = View.GONE
        filter.visibility = View.VISIBLE
    }

    private fun hideFilter () {
        nearByRecyclerView.visibility = View.VISIBLE
        next.visibility = View.VISIBLE
        filter.visibility = View.GONE
    }


    /**
     * Shared by AirLocation failures and the server's "locationrequired" error; the dialog has
     * only a dismiss button.
     */
    internal fun locationRequire() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("دسترسی مکان")
            .setMessage("برای مشاهده کاربران نزدیک، نیاز به روشن بودن و داشتن دسترسی به مکان دستگاه می باشد.")
            .setPositiveButton("Ok", null).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AirLocation needs this result to finish the location settings flow it started during a
        // search.
        airLocation.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Lets AirLocation go on once location permission has been granted or denied.
        airLocation.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
