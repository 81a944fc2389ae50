/*
 * Lets the signed-in user edit their profile and change their photo, keeping the values on the
 * Parse user object. onCreateView inflates the layout and wires the two birthday spinners so that
 * their selections land in userBirthdayYear and userBirthdayMonth. It then fills the nickname,
 * gender, relation, birthday and avatar views from the user's stored fields. onViewCreated hooks
 * up the save, logout and photo buttons. saveProfileChange checks the form, puts the fields on
 * currentUser and saves it, then opens MainActivity on success. A photo change goes through the
 * crop activity, comes back in onActivityResult, is re-encoded as JPEG and uploaded as a ParseFile
 * before being attached to the user.
 */
package com.elravo.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.ProgressCallback
import com.parse.SaveCallback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

import org.json.JSONObject

/**
 * Unused within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class EditProfileFragment : Fragment() {

    /**
     * Fetched synchronously when the fragment is built, then cast to User. Every method reads and
     * writes this one object, so field puts pile up on it until a save sends them.
     */
    private val currentUser: User = ParseUser.getCurrentUser().fetch() as User
    private lateinit var nickname: EditText
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var relationRadioGroup: RadioGroup
    private lateinit var chat: CheckBox
    private lateinit var friend: CheckBox
    private lateinit var romance: CheckBox
    private lateinit var birthdayYearSpinner: Spinner
    private lateinit var birthdayMonthSpinner: Spinner
    /**
     * Years in descending order, 53 entries. Spinner positions index straight into this list, so
     * position 0 is 1382 and position 52 is 1330.
     */
    val yearsList = (1382 downTo 1330).toList()
    /**
     * Set only by the spinner listeners; saveProfileChange reads this and userBirthdayMonth when
     * it builds the birthday JSON.
     */
    private lateinit var userBirthdayYear: Any
    private lateinit var userBirthdayMonth: Any
    /**
     * Cleared by any failed check in saveProfileChange; the user is saved only if it is still true
     * after all the checks.
     */
    private var doSave: Boolean = true
    private lateinit var name: Any
    private lateinit var gender: Any
    lateinit var bitmap: Bitmap
    /**
     * Rebuilt on every save attempt from the checked boxes' tags.
     */
    private lateinit var lookingFor: ArrayList<Any>
    private lateinit var relation: Any
    private lateinit var selectProfilePhoto: ImageButton

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)

        // The callback ignores both its result and its error.
        currentUser.fetchInBackground(GetCallback<ParseObject> { _, _ ->
        })


        birthdayYearSpinner = view.findViewById(R.id.birthday_year_spinner)
        val adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item, yearsList)
        birthdayYearSpinner.adapter = adapter
        birthdayYearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The position maps directly to a year, for example position 12 gives 1370.
                userBirthdayYear = yearsList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        birthdayMonthSpinner = view.findViewById(R.id.birthday_month_spinner)
        val monthAdapter = ArrayAdapter.createFromResource(activity!!, R.array.birthday_month_entries, android.R.layout.simple_spinner_item)
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        birthdayMonthSpinner.adapter = monthAdapter
        birthdayMonthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                TODO("not implemented")
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Spinner positions are zero-based but the stored month is one-based, so the first
                // entry of birthday_month_entries gives 1 and the fourth gives 4.
                userBirthdayMonth = position + 1
            }

        }


        nickname = view.findViewById(R.id.nickname)
        genderRadioGroup = view.findViewById(R.id.gender_select_radio_group)
        relationRadioGroup = view.findViewById(R.id.relation_radio_group)
        selectProfilePhoto = view.findViewById(R.id.profilePhoto)



        chat = view.findViewById(R.id.lookingFor_chat)
        friend = view.findViewById(R.id.lookingFor_friend)
        romance = view.findViewById(R.id.lookingFor_romance)

        nickname.setText(currentUser.getString("nickname") ?: "")

        // Only "m" and "f" preselect a button. Any other stored value leaves the group unchecked,
        // and saveProfileChange then refuses to save until a button is picked.
        if (currentUser["gender"] == "m") {
            genderRadioGroup.check(R.id.genderM)
        } else if (currentUser["gender"] == "f") {
            genderRadioGroup.check(R.id.genderF)
        }

        // Each stored relation code maps to one of four buttons. An unmatched code leaves none
        // checked, and the save then falls back to "single".
        if (currentUser["relation"] == "single") {
            relationRadioGroup.check(R.id.rSingle)
        } else if (currentUser["relation"] == "married") {
            relationRadioGroup.check(R.id.rMarried)
        } else if (currentUser["relation"] == "widow") {
            relationRadioGroup.check(R.id.rWidow)
        } else if (currentUser["relation"] == "divorce") {
            relationRadioGroup.check(R.id.rDivorce)
        }

        val userBirthdayJSON = currentUser.getJSONObject("birthDay")
        if (userBirthdayJSON != null) {
            // The year is read as a string and parsed so it matches the Int elements of yearsList;
            // "1370" becomes 1370, which is found at position 12.
            val userBirthdayYearChecker = "${userBirthdayJSON.getString("year")}"

            val spinnerPosition = yearsList.indexOf(userBirthdayYearChecker.toInt())
            birthdayYearSpinner.setSelection(spinnerPosition)
            val monthSelected = userBirthdayJSON.getInt("month")
            // This is the reverse of the month listener: stored month 1 selects position 0 and
            // month 12 selects position 11.
            birthdayMonthSpinner.setSelection(monthSelected-1)
        }


        var picasso = Picasso.get()
        // Turns on Picasso's corner indicators, which mark whether each image came from memory,
        // disk or the network.
        picasso.setIndicatorsEnabled(true)
        // Shows the user's placeholder while loading and the users drawable if loading fails.
        // CircleTransform is applied before the image is shown.
        picasso.load(currentUser.avatar)
                .transform(CircleTransform())
                .placeholder(currentUser.placeHolder)
                .error(R.drawable.users)
                .into(selectProfilePhoto)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listeners are attached here because onCreateView has already assigned the lateinit
        // views they use.
        view.findViewById<Button>(R.id.save_profile_btn).setOnClickListener { v ->
            saveProfileChange(view)
        }

        view.findViewById<Button>(R.id.logout_btn).setOnClickListener {
            // Ends the Parse session; nothing here navigates away from the fragment.
            ParseUser.logOut()
        }


        selectProfilePhoto.setOnClickListener { v ->
            selectProfilePhoto(view)
        }
    }


    private fun saveProfileChange(view: View) {
        // each save attempt is validated from scratch
        doSave = true
        // The nickname, and after it the gender, are put on currentUser as soon as they pass their
        // checks. If a later check fails, these puts stay on the object unsaved.
        if (nickname.text.toString().length == 0) {
            nickname.error = "نام خود را وارد کنید."
            doSave = false
        } else {
            currentUser.put("nickname", nickname.text.toString())
        }
        val genderId = genderRadioGroup.checkedRadioButtonId
        if (genderId != -1) {
            val radioButton = view.findViewById<RadioButton>(genderId)
            // The tag is stored, not the button id, so the layout's gender buttons must carry the
            // tags "f" or "m" for a save to go ahead.
            gender = radioButton.tag
            if (gender != "f" && gender != "m") {
                doSave = false
            } else {
                currentUser.put("gender", gender)
            }
        } else {
            doSave = false
            // "u" is only used by the log lines below; it is never put on the user.
            gender = "u"
            Toast.makeText(context, "جنسیت انتخاب شود", Toast.LENGTH_SHORT).show()
        }


        val relationId = relationRadioGroup.checkedRadioButtonId
        if (relationId != -1) {
            val radioButton = view.findViewById<RadioButton>(relationId)
            // The relation code also comes from the button's tag; if nothing is checked, "single"
            // is used.
            relation = radioButton.tag
        } else {
            relation = "single"
        }
        //add member to looking for list

        lookingFor = ArrayList()
        if (chat.isChecked) {
            // Tags are added in a fixed order: chat, friend, romance. If no box is checked, the
            // empty list is still saved.
            lookingFor.add(chat.tag)
        }
        if (friend.isChecked) {
            lookingFor.add(friend.tag)
        }
        if (romance.isChecked) {
            lookingFor.add(romance.tag)
        }
        // The birthday, relation and lookingFor fields are put only after every check has passed,
        // unlike the nickname and gender.
        if (doSave) {


            val birthDay = JSONObject()
            birthDay.put("year", userBirthdayYear)
            birthDay.put("month", userBirthdayMonth)
            currentUser.put("birthDay", birthDay)
            currentUser.put("relation", relation)
            currentUser.put("lookingFor", lookingFor)
            // The save runs asynchronously, so the toast and the navigation happen in the callback
            // once Parse replies.
            currentUser.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        Toast.makeText(context, "Profile changes saved", Toast.LENGTH_SHORT).show()
                        // MainActivity opens only on success. On failure the user stays on the
                        // form with the puts still applied to currentUser.
                        displayMainActivity()
                    } else {
                        Toast.makeText(context, "Save Failed", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        }

        // These log lines run whether or not a save was started.
        Log.e("DEBUG", "name ${nickname.text}")
        Log.e("DEBUG", "gender ${gender}")
        Log.e("DEBUG", "userBirthdayYear ${userBirthdayYear} userBirthdayMonth ${userBirthdayMonth}")
        Log.e("DEBUG", "relation: ${relation}")
        Log.e("DEBUG", "looking for: ${lookingFor}")

    }

    private fun displayMainActivity() {
        val intent = Intent(activity, MainActivity::class.java)
        // Marks the launch with from=EditProfile so the receiving activity can read where it was
        // opened from.
        intent.putExtra("from", "EditProfile")
        startActivity(intent)
    }

    private fun selectProfilePhoto(view: View) {
        context?.let {
            // Starts the crop screen with default options. Passing the fragment sends the result
            // to this fragment's onActivityResult.
            CropImage.activity()
                    .start(it, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {


                // The URI of the cropped image written by the crop activity.
                val res: Uri = result.uri

                val imageBytes = convertImageToByte(res)

                val file = ParseFile("photo.jpg", imageBytes)

                // The photo is attached to the user only after the file upload succeeds. A failed
                // upload or user save shows the failure.
                file.saveInBackground(SaveCallback {
                    if (it == null) {
                        currentUser.put("photo", file)
                        currentUser.saveInBackground { e ->
                            if (e != null) Toast.makeText(context, "Save Failed", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        it.printStackTrace()
                        Toast.makeText(context, "Save Failed", Toast.LENGTH_SHORT).show()
                    }
                }, ProgressCallback {

                })
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    /**
     * Decodes the image at the URI into a Bitmap and re-compresses it as a JPEG at quality 100,
     * whatever its original format. Returns null if the URI cannot be opened.
     */
    private fun convertImageToByte(uri: Uri): ByteArray? {
        var data: ByteArray? = null
        try {
            // Reads the URI through the host activity's base context content resolver.
            val cr = activity!!.baseContext.contentResolver
            val inputStream = cr.openInputStream(uri)
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            data = baos.toByteArray()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return data
    }


}
