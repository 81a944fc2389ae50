/*
 * Shows the logged-in user's own profile and routes its buttons: photo editing through a square
 * crop screen and a Parse upload, profile editing in SignupActivity, external terms and help
 * pages, logout, and a chat with a support account. currentUser is fetched synchronously when the
 * fragment is built, and onCreateView fills the nickname, id and avatar from it. The photo flow
 * spans two calls. The edit button starts CropImage with this fragment as the target, and
 * onActivityResult then turns the cropped Uri into JPEG bytes with convertImageToByte. It uploads
 * them as a ParseFile and only afterwards stores that file in the user's "photo" field.
 */
package com.elravo.chat

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.ProgressCallback
import com.parse.SaveCallback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The constructor is declared to throw ParseException because the currentUser initializer performs
 * a network fetch that can fail.
 */
class ProfileFragment @Throws(ParseException::class) constructor() : Fragment() {

    /**
     * fetch blocks until the server copy arrives, so the labels below show fresh data, and any
     * failure surfaces as a ParseException from the constructor.
     */
    private val currentUser = ParseUser.getCurrentUser().fetch() as User

    private lateinit var username: TextView
    private lateinit var nickname: TextView
    private lateinit var userId: TextView
    private lateinit var photo: ImageView
    lateinit var bitmap: Bitmap
    private var gender: Any? = null

    /**
     * Holds the 53 values from 1382 down to 1330 in descending order.
     */
    val yearsList = (1382 downTo  1330).toList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_profile, container, false)

        // This background refresh has an empty callback, so the views below are filled from the
        // object already fetched in the constructor.
        currentUser.fetchInBackground<ParseObject> { _, _ ->

        }

        nickname = v.findViewById(R.id.nickname)
        userId = v.findViewById(R.id.userId)
        photo = v.findViewById(R.id.photo)

        nickname.text = currentUser.nickname
        userId.text = currentUser.objectId

        // The avatar is cropped to a circle, shows the user's own placeholder while loading and
        // shows the error drawable if the load fails.
        var image= Picasso.get().load(currentUser.avatar).transform(CircleTransform())
            .placeholder(currentUser.placeHolder)
            .error(R.drawable.error)

        image.into(photo)

        var editPhoto = v.findViewById<Button>(R.id.editPhoto)

        editPhoto.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {

                var ctx = context

                // context is null once the fragment is detached, and in that case the click does
                // nothing.
                if (ctx != null) {
                    // The crop screen forces a 1:1 aspect ratio with sides between 300 and 900
                    // pixels. Starting it with this fragment sends the result back to
                    // onActivityResult here rather than to the host activity.
                    CropImage.activity()
                        .setCropMenuCropButtonTitle("انتخاب")
                        .setActivityTitle("انتخاب عکس پروفایل")
                        .setMinCropResultSize(300,300)
                        .setMaxCropResultSize(900,900)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .start(ctx, this@ProfileFragment)
                }

            }
        })

        var editProfile = v.findViewById<Button>(R.id.editProfile)

        editProfile.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(activity,  SignupActivity::class.java)
                // The "edit" action tells SignupActivity to open in edit mode for an existing
                // user.
                intent.putExtra("action", "edit")
                startActivity(intent)
            }
        })


        var terms = v.findViewById<Button>(R.id.terms)

        terms.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens the page in whichever app handles ACTION_VIEW for web addresses.
                var intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://www.chatapp.example/terms.html"))
                startActivity(intent)
            }
        })


        var help = v.findViewById<Button>(R.id.help)

        help.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://www.chatapp.example/help.html"))
                startActivity(intent)
            }
        })


        var logout = v.findViewById<Button>(R.id.logout)

        logout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The order matters here. The session is logged out first and every locally pinned
                // object is removed next. Only then does the app go to SplashActivity with the
                // "Logout" action and finish the host activity. done runs whether or not the unpin
                // failed; the chat list's "chats" pins are removed there too.
                ParseUser.logOutInBackground{
                    ParseObject.unpinAllInBackground(object : DeleteCallback {
                        override fun done(e: ParseException?) {
                            ParseObject.unpinAll("chats")
                            var intent = Intent(activity,  SplashActivity::class.java)
                            intent.putExtra("action", "Logout")
                            startActivity(intent)
                            activity?.finish()
                        }
                    })
                }
            }
        })


        var support = v.findViewById<Button>(R.id.support)

        support.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                // Searches for users whose role is "support" and opens a chat with the first
                // match. An empty result or a failed query returns early with no feedback.
                val query = ParseQuery.getQuery(User::class.java)
                query.whereEqualTo("role", "support")

                query.findInBackground(object: FindCallback<User> {
                    override fun done(objects: MutableList<User>?, e: ParseException?) {
                        // No support user found or the query failed
                        var support = objects?.firstOrNull() ?: return
                        var intent = Intent(context,  MessageActivity::class.java)
                        intent.putExtra("toUser", support.objectId.toString())
                        // context!! throws if the fragment has been detached before the query
                        // callback arrives.
                        context!!.startActivity(intent)
                    }
                })

            }
        })


        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Starts the crop screen with the library's default options, unlike the edit button's square
     * crop.
     */
    private fun selectProfilePhoto(v: View) {

        var ctx = context

        if (ctx != null) {
            CropImage.activity()
                .start(ctx, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only results of the crop screen are handled here. The crop result is read before
        // resultCode is checked.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            var result = CropImage.getActivityResult(intent)
            if(resultCode == RESULT_OK){
                var resultUri = result.uri
                val bytes  = convertImageToByte(resultUri)
                // The user's "photo" field is set only after the file upload succeeds, so the user
                // never points at an unsaved file.
                val photoFile = ParseFile("photo.jpg", bytes)
                photoFile.saveInBackground(object: SaveCallback {
                    override fun done(error: ParseException?) {

                        // The avatar shows the new photo once the user is saved; a failure at
                        // either step says so.
                        if(error == null) {
                            currentUser.put("photo", photoFile)
                            currentUser.saveInBackground { e ->
                                if (e == null) Picasso.get().load(currentUser.avatar).transform(CircleTransform()).into(photo)
                                else Toast.makeText(context, "خطا در ذخیره اطلاعات", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "خطا در ذخیره اطلاعات", Toast.LENGTH_SHORT).show()
                        }
                    }
                }, ProgressCallback {
                })
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                var error = result.error
            }
        }
    }

    /**
     * Decodes the image behind the Uri through the content resolver and re-encodes it as a JPEG at
     * quality 100, so the upload is always JPEG whatever the source format. It returns null when
     * the stream cannot be opened, and activity!! throws if the fragment is detached.
     */
    private fun convertImageToByte(uri: Uri): ByteArray? {
        var data: ByteArray? = null
        try {
            val cr = activity!!.baseContext.contentResolver

            //get byte of your image.
            val bitmap =
                cr.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            data = baos.toByteArray()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return data
    }
}
