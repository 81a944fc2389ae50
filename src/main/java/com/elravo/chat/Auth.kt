/*
 * Drives a two-step phone login against Parse Cloud functions. In step one, phoneAuth takes the
 * number and sendCode calls "initAuth". On success, sendCode records the number and sets codeSent,
 * then swaps step1 for step2. In step two, login sends the number and code to "logIn", which
 * returns a User. Its session token is adopted with becomeInBackground, and onSuccessLogin then
 * opens either the main screen or signup. The fields phoneNumber, codeSent and oldPhoneNumber
 * carry state between the two steps, and progressBar stands in for whichever step is hidden during
 * a cloud call.
 */
package com.elravo.chat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.FunctionCallback
import com.parse.LogInCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import java.util.HashMap

class Auth : AppCompatActivity() {

    companion object {
        var APP_REQUEST_CODE = 99
    }


    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Read once when the Activity is constructed; it is null when no session exists, and the cast
     * relies on User being registered in App.
     */
    var currentUser: User? = ParseUser.getCurrentUser() as User?
    private lateinit var phoneInput: EditText
    lateinit var codeInput: EditText
    /**
     * Set only in phoneAuth, so login must test isInitialized before using it.
     */
    lateinit var phoneNumber: String
    private var oldPhoneNumber: String? = null
    private lateinit var code: String
    /**
     * Becomes true only after initAuth succeeds and returns to false when it fails.
     */
    private var codeSent = false
    private lateinit var phoneLabel: TextView
    lateinit var progressBar: ProgressBar
    lateinit var step1: View
    private var textMessage: TextView? = null
    lateinit var step2: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)


        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        phoneLabel = findViewById(R.id.phoneLabel)
        progressBar = findViewById(R.id.progressBar)
        step1 = findViewById(R.id.step1)
        step2 = findViewById(R.id.step2)
        step1.visibility = View.VISIBLE
        phoneInput = findViewById(R.id.phone_number)
        codeInput = findViewById(R.id.code)




    }


    fun phoneAuth(view: View) {

        try {
            phoneNumber = phoneInput.text.toString()


            if (phoneNumber.isNotBlank()) {

                step1.visibility = View.GONE

                progressBar.visibility = View.VISIBLE


                // If the user goes back, edits nothing and resubmits, the numbers match and step
                // two reappears without another initAuth call; a different number, or a failed
                // earlier send, goes through sendCode.
                if (codeSent && oldPhoneNumber == phoneNumber) {

                    step1.visibility = View.GONE
                    step2.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE

                } else {
                    sendCode()

                }
            } else {
                phoneInput.error = "شماره موبایل خود را وارد کنید"

            }


        } catch (e: Exception) {

            e.printStackTrace()
        }


    }

    fun login(view: View) {

        code = codeInput.text.toString()

        // Guards the case where login is reached before any number was entered in step one.
        if (!::phoneNumber.isInitialized || phoneNumber.isBlank()) {

            codeInput.error = "شماره موبایل خود را وارد کنید"


        } else {
            if (code.isNotBlank()) {


                val payload = HashMap<String, String>()
                payload["phoneNumber"] = phoneNumber
                payload["code"] = code
                step2.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                ParseCloud.callFunctionInBackground("logIn",
                        payload,
                        FunctionCallback<User> { user, e ->
                            if (e == null) {


                                // Makes the returned session token the current Parse user; the
                                // outcome arrives later in this nested callback.
                                ParseUser.becomeInBackground(user.sessionToken, LogInCallback { cuser, e ->
                                    if (e == null) {

                                        // Re-reads the now-current user and pins it to the local
                                        // datastore that App enables, so it stays available
                                        // locally.
                                        currentUser = ParseUser.getCurrentUser().fetchIfNeeded() as User
                                        currentUser?.pin()
                                        onSuccessLogin(cuser)

                                    } else {
                                        step2.visibility = View.VISIBLE
                                        codeInput.error = "خطا در ورود"
                                    }
                                })


                                // Runs as soon as the cloud call returns, before the become
                                // callback, which shows step two again on a failure.
                                progressBar.visibility = View.GONE
                                step2.visibility = View.GONE

                            } else {

                                progressBar.visibility = View.GONE
                                step2.visibility = View.VISIBLE
                                // Shown when the cloud function rejects the phone and code pair.
                                codeInput.error = "کد وارد شده معتبر نمی باشد"


                            }

                        })
            } else {
                codeInput.error = "کد ارسال شده به شماره موبایل وارد کنید"

            }

        }


    }

    /**
     * Leaves codeSent and oldPhoneNumber untouched, so resubmitting the same number returns to
     * step two without resending.
     */
    fun back(view: View) {
        codeInput.error = null
        step2.visibility = View.GONE
        step1.visibility = View.VISIBLE
    }

    /**
     * The number sent is the value of phoneNumber when the call starts, and oldPhoneNumber also
     * copies phoneNumber when the callback runs.
     */
    private fun sendCode() {
        val payload = HashMap<String, String>()
        payload["phoneNumber"] = phoneNumber
        ParseCloud.callFunctionInBackground("initAuth",
                payload,
                FunctionCallback<String> { response, e ->
                    if (e == null) {
                        oldPhoneNumber = phoneNumber

                        codeSent = true

                        step1.visibility = View.GONE
                        step2.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        phoneLabel.text = phoneNumber

                    } else {
                        // Clearing the flag makes the next phoneAuth call send again, even for the
                        // same number.
                        codeSent = false
                        progressBar.visibility = View.GONE
                        step1.visibility = View.VISIBLE
                        // The server error text is shown on the phone field, since step one is
                        // visible again.
                        phoneInput.error = e.message.toString()
                    }
                })
    }


    /**
     * Routes on the user's isCompleted flag: a completed profile opens MainActivity, and anything
     * else opens SignupActivity with action "signup".
     */
    fun onSuccessLogin(user: ParseUser) {

        try {


            var intent: Intent
            if (user.getBoolean("isCompleted"))
                intent = Intent(this, MainActivity::class.java)
            else {
                intent = Intent(this, SignupActivity::class.java)
                intent.putExtra("action", "signup")
            }

            startActivity(intent)
            // Removes this screen from the back stack, so Back from the next screen does not
            // return to login.
            finish()
            runOnUiThread {
            }
        } catch (e: Exception) {

        }


    }


}
