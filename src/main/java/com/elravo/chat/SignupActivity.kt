/*
 * Collects and saves the signed-in user's profile: nickname, gender, relationship status, what
 * they are looking for, and birth month and year. onCreate wires the views and fills them from the
 * current user. The two spinner listeners keep the shared birthDay object up to date as selections
 * change. saveProfileChange checks the form, copies the values onto currentUser and saves it in
 * the background. On success, the "signup" flow moves on to ProfilePhotoActivity, while "edit"
 * only closes the screen.
 */
package com.elravo.chat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback

import org.json.JSONObject

class SignupActivity : AppCompatActivity() {
    private lateinit var nickname: EditText
    private lateinit var relationRadioGroup: RadioGroup
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var button: Button
    private lateinit var chat: CheckBox
    private lateinit var friend: CheckBox
    private lateinit var romance: CheckBox
    private lateinit var birthdayMonthSpinner: Spinner
    private lateinit var birthdayYearSpinner: Spinner
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Parse's fetchIfNeeded is synchronous, so the user is loaded when the activity object is
     * built, before onCreate runs.
     */
    private val currentUser = ParseUser.getCurrentUser().fetchIfNeeded() as User
    /**
     * The gender check sets this and the nickname check can only clear it; saving goes ahead only
     * if it is still true.
     */
    private var doSave = true
    private lateinit var lookingFor: ArrayList<Any?>
    private lateinit var gender: Any
    private lateinit var relation: Any
    /**
     * The list holds 52 years in descending order, so spinner position 0 is 1381 and a position
     * indexes this list directly.
     */
    val yearsList = (1381 downTo 1330).toList()
    /**
     * The spinner listeners fill this, and saveProfileChange stores it as "birthDay". The spinners
     * report their initial selection too, so both keys get a value even if the user never touches
     * them.
     */
    private var birthDay: JSONObject = JSONObject()
    private var action: String = "signup"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // This is either "signup" or "edit". It decides whether the gender choice is shown and
        // where a successful save leads.
        action = intent.getSerializableExtra("action") as String

        nickname = findViewById(R.id.nickname)
        genderRadioGroup = findViewById(R.id.gender_select_radio_group)
        relationRadioGroup = findViewById(R.id.relation_radio_group)
        chat = findViewById(R.id.lookingFor_chat)
        friend = findViewById(R.id.lookingFor_friend)
        romance = findViewById(R.id.lookingFor_romance)

        // When editing, gender cannot be changed here, so saving relies on the radio button
        // pre-checked below from currentUser.gender.
        if(action == "edit"){
            genderRadioGroup.visibility = View.GONE
            val genderLabel = findViewById<TextView>(R.id.gender_label)
            genderLabel.visibility = View.GONE
        }

        progressBar = findViewById(R.id.progressBar)
        button = findViewById(R.id.save_profile_btn)
        button.setOnClickListener {
            saveProfileChange()
        }
        birthdayYearSpinner = findViewById<Spinner>(R.id.birthday_year_spinner).apply {
            adapter = ArrayAdapter(
                this@SignupActivity,
                android.R.layout.simple_spinner_dropdown_item,
                yearsList
            )

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The year is stored as a number, for example position 2 gives 1379.
                    birthDay.put("year", yearsList[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }

            }

        }

        birthdayMonthSpinner = findViewById<Spinner>(R.id.birthday_month_spinner).apply {
            ArrayAdapter.createFromResource(
                this@SignupActivity,
                R.array.birthday_month_entries,
                android.R.layout.simple_spinner_item
            ).also { adapter ->
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Apply the adapter to the spinner
                this.adapter = adapter
            }

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("not implemented")
                }

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The month is stored 1-based: position 0 gives 1 and position 11 gives 12.
                    birthDay.put("month", position + 1)
                }

            }
        }

        // Stored values that match no case leave the group unchecked.
        nickname.setText(currentUser.nickname)
        when (currentUser.gender) {
            "m" -> genderRadioGroup.check(R.id.genderM)
            "f" -> genderRadioGroup.check(R.id.genderF)
        }
        when (currentUser.relation) {
            "single" -> relationRadioGroup.check(R.id.rSingle)
            "married" -> relationRadioGroup.check(R.id.rMarried)
            "widow" -> relationRadioGroup.check(R.id.rWidow)
            "divorce" -> relationRadioGroup.check(R.id.rDivorce)
        }
        val birthDayObject: JSONObject? = currentUser.getJSONObject("birthDay")
        if (birthDayObject != null) {
            // getString also returns a numeric year as text, so the toInt and indexOf reverse the
            // year listener: 1379 gives position 2.
            val birthDayYear: String = birthDayObject.getString("year")
            birthdayYearSpinner.setSelection(yearsList.indexOf(birthDayYear.toInt()))
            // This reverses the month listener: a stored 5 selects position 4.
            birthdayMonthSpinner.setSelection(birthDayObject.getInt("month") - 1)
        }
    }

    private fun saveProfileChange() {
        // validation
        val genderId: Int = genderRadioGroup.checkedRadioButtonId
        if (genderId != -1) {
            // Each gender radio button's tag carries the value to store. A tag other than "f" or
            // "m" blocks the save without a message.
            gender = findViewById<RadioButton>(genderId).tag
            if (gender == "f" || gender == "m") {
                currentUser.gender = gender as String
                doSave = true
            } else {
                doSave = false
            }

        } else {
            doSave = false
            gender = "u"
            Toast.makeText(this, "جنسیت انتخاب شود", Toast.LENGTH_SHORT).show()
        }
        val relationId = relationRadioGroup.checkedRadioButtonId
        // If no relation is checked, "single" is used.
        relation = if (relationId != -1) {
            findViewById<RadioButton>(relationId).tag
        } else {
            "single"
        }
        // The list is rebuilt on every click, so repeated attempts do not pile up duplicate tags.
        lookingFor = arrayListOf()
        if (chat.isChecked) lookingFor.add(chat.tag)
        if (friend.isChecked) lookingFor.add(friend.tag)
        if (romance.isChecked) lookingFor.add(romance.tag)
        // An empty nickname blocks the save too; a present one leaves the gender's verdict.
        if (nickname.text.toString().isEmpty()) {
            nickname.error = "نام خود را وارد کنید."
            doSave = false
        } else {
            currentUser.nickname = nickname.text.toString()
        }
        if (doSave) {
            // Hiding the button while the save is pending stops a second submit.
            button.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            currentUser.put("birthDay", birthDay)
            currentUser.put("relation", relation)
            currentUser.put("lookingFor", lookingFor)

            currentUser.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        Toast.makeText(this@SignupActivity, "تغییرات ذخیره شد", Toast.LENGTH_SHORT)
                            .show()
                        // Only a new signup continues to the photo step. Both modes finish this
                        // screen after a successful save.
                        if(action == "signup") {
                            val intent =
                                Intent(this@SignupActivity, ProfilePhotoActivity::class.java)
                            this@SignupActivity.startActivity(intent)
                        }
                        finish()
                    } else {
                        // On failure the button comes back, so the user can retry with the same
                        // form values.
                        progressBar.visibility = View.GONE
                        button.visibility = View.VISIBLE
                        Toast.makeText(this@SignupActivity, "خطا در ذخیره اطلاعات", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        }
    }


}
