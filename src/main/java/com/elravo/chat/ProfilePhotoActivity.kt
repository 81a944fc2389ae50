/*
 * Shows the current user's avatar and lets them replace it with a square crop of a picked image,
 * which is uploaded and attached to the user. onCreate loads the avatar with Picasso and wires the
 * button to launch the cropper. The cropper's answer arrives in onActivityResult, where
 * convertImageToByte re-encodes the image as JPEG bytes. The bytes are saved as a ParseFile, and
 * then the file is stored on the user under "photo". The button and progress bar swap visibility
 * while the upload runs and swap back if either save fails.
 */
package com.elravo.chat

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.ProgressCallback
import com.parse.SaveCallback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream

class ProfilePhotoActivity : AppCompatActivity() {
    private var userProfilePhoto:String? = null
    /**
     * Default drawable, replaced in onCreate by the user's own placeHolder before Picasso uses it.
     */
    private var placeholder = R.drawable.user
    lateinit var button: Button
    lateinit var progressBar: ProgressBar
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Fetched when the instance is constructed, before onCreate, so the avatar shown and the user
     * saved later are the same object; the cast throws unless the current user's class is User.
     */
    val currentUser  =  ParseUser.getCurrentUser().fetchIfNeeded() as User


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val abar: ActionBar? = supportActionBar
        abar?.setDisplayHomeAsUpEnabled(false);
        abar?.setDisplayShowCustomEnabled(true);
        abar?.setTitle("انتخاب عکس پروفایل");
        abar?.setDisplayShowTitleEnabled(true);
        abar?.setDisplayShowHomeEnabled(false);

        userProfilePhoto = currentUser.avatar
        placeholder = currentUser.placeHolder

        // The user's placeholder shows while loading, and the generic user drawable shows if the
        // avatar fails to load.
        Picasso.get()
                .load(userProfilePhoto)
                .placeholder(placeholder)
                .error(R.drawable.user)
                .into(findViewById<ImageView>(R.id.profilePhoto))

        progressBar = findViewById(R.id.progressBar)
        button = findViewById(R.id.editProfilePhoto)
        button.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Crops to a 1:1 square between 200 and 900 pixels per side; the cropper reports
                // back through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity()
                        .setCropMenuCropButtonTitle("انتخاب")
                        .setActivityTitle("انتخاب عکس پروفایل")
                        .setMinCropResultSize(200, 200)
                        .setMaxCropResultSize(900, 900)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1,1)
                        .start(this@ProfilePhotoActivity);
            }
        })



    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {

                // bytes is null when the URI cannot be opened, and that null is passed straight to
                // ParseFile.
                val resultUri: Uri = result.getUri()
                var bytes = convertImageToByte(resultUri);
                val file = ParseFile("photo.jpg", bytes)
                // Hiding the button stops a second pick from starting while this upload is in
                // flight.
                button.visibility = View.GONE;
                progressBar.visibility = View.VISIBLE;

                // Saves in two stages: the file must exist on the server before the user can
                // reference it, so the user save starts only in this callback.
                file.saveInBackground(object : SaveCallback {
                    override fun done(e: ParseException?) {
                        if (e == null) {
                            currentUser.put("photo", file)
                            currentUser.saveInBackground(object : SaveCallback {
                                override fun done(e: ParseException?) {
                                    // Opens MainActivity once the user is saved; a failed save
                                    // brings the button back, as a failed upload does.
                                    if (e == null) {
                                        // This activity is not finished here, so it stays on the
                                        // back stack under MainActivity.
                                        startActivity(Intent(this@ProfilePhotoActivity, MainActivity::class.java))
                                    } else {
                                        button.visibility = View.VISIBLE;
                                        progressBar.visibility = View.GONE;
                                    }
                                }
                            })
                        } else {
                            button.visibility = View.VISIBLE;
                            progressBar.visibility = View.GONE;
                        }
                    }
                }, ProgressCallback {
                })

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error= result.getError()
            }
        }
    }
    /**
     * Opens the URI through the content resolver, decodes it to a Bitmap and re-encodes it. It
     * returns null when opening throws FileNotFoundException; other exceptions propagate to the
     * caller.
     */
    private fun convertImageToByte(uri:Uri):ByteArray?{
        var data: ByteArray? = null
        try {
            var cr: ContentResolver = baseContext.contentResolver
            var inputStream: InputStream? = cr.openInputStream(uri)
            // use closes the stream after decoding; because bmp is a non-null Bitmap, a null
            // decode result throws here.
            var bmp: Bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            var baos: ByteArrayOutputStream = ByteArrayOutputStream();
            // Every source format becomes JPEG at quality 100, matching the "photo.jpg" name given
            // to the ParseFile.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data = baos.toByteArray()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return data
    }
}
