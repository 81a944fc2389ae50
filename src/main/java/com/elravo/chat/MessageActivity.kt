/*
 * Runs a one-to-one conversation screen backed by Parse. onCreate finds the other user from a push
 * payload or an intent extra, fills the toolbar and hides the input when that user is on the block
 * list. onResume then asks the getChat cloud function for the chat, loads its history and
 * subscribes to new messages over LiveQuery. Outgoing text, a cropped photo or a recorded voice
 * clip all pass through initSendingMessage, which uploads any attachment before saveMessage stores
 * the message. The fields messageType, hasAttachment and allowedSendMessage carry the pending send
 * between these steps and return to a plain text state after a successful save.
 */
package com.elravo.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.FindCallback
import com.parse.FunctionCallback
import com.parse.ParseAnalytics
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseQuery
import com.parse.ParseRelation
import com.parse.ParseUser
import com.parse.ProgressCallback
import com.parse.SaveCallback
import com.parse.livequery.ParseLiveQueryClient
import com.parse.livequery.SubscriptionHandling
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URI

import org.json.JSONObject

private const val LOG_TAG = "AudioRecordTest"
private const val REQUEST_RECORD_AUDIO_PERMISSION = 300
private const val KeyGallery = 100
private const val readExternalRequestCode = 200

class MessageActivity : AppCompatActivity() {

    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageInput: EditText
    lateinit var btnUploadPhoto: ImageButton
    lateinit var btnSendMessage: ImageButton
    lateinit var uploadProgressBar: ProgressBar
    lateinit var imgPreview: ImageView
    internal lateinit var ringtone: Ringtone

    /**
     * Set once in init from the logged-in Parse user. The block, favorite and mute relations below
     * all hang off this object, so their changes persist only when it is saved.
     */
    internal var currentUser: User
    private val blockList: ParseRelation<User>
    private val favoriteList: ParseRelation<User>
    private val muteList: ParseRelation<Chat>
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var file: ParseFile? = null
    private var attachment: ParseFile? = null
    /**
     * Gate read by saveMessage. It turns true only once a branch of initSendingMessage has content
     * to send, and the save callback turns it false again whatever the outcome.
     */
    private var allowedSendMessage: Boolean = false

    private var toUser: User? = null
    private var chat: Chat? = null
    private var userNickname: String? = null
    private var userProfilePhoto: String? = null
    private var placeholder: Int = R.drawable.user

    private lateinit var contextView: View

    /**
     * Chooses the branch in initSendingMessage: onActivityResult sets "photo", stopRecording sets
     * "voice", and only a successful save puts it back to "text".
     */
    private var messageType: String = "text"

    private lateinit var notification: Uri
    private var hasAttachment: Boolean? = false
    private lateinit var chatBoxInput: LinearLayoutCompat

    //  audio recording
    private var mRecorder: MediaRecorder? = null
    private var mPlayer: MediaPlayer? = null

    /**
     * startPlaying reads from this path, which onCreate sets under the external cache directory.
     */
    private var fileName: String = ""

    private var permissionToRecordAccepted = false
    /**
     * One pipe per activity instance: startRecording hands the write end to MediaRecorder, and
     * stopRecording reads the clip back from the read end.
     */
    val descriptors = ParcelFileDescriptor.createPipe()
    val parcelRead = ParcelFileDescriptor(descriptors[0])
    val parcelWrite = ParcelFileDescriptor(descriptors[1])
    val galleryPermissions = Manifest.permission.READ_EXTERNAL_STORAGE
    val recordAudioPermissions = Manifest.permission.RECORD_AUDIO
    private var permissions: Array<String> = arrayOf(recordAudioPermissions, galleryPermissions)

//  variables for livequery
    val query: ParseQuery<Message> = ParseQuery.getQuery(Message::class.java)
    /**
     * The LiveQuery server address comes from the system property parse.livequery.messages, with a
     * built-in fallback when the property is unset.
     */
    internal val parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(System.getProperty("parse.livequery.messages", "wss://livequery.messenger.example/api")))
    internal lateinit var subscriptionHandling: SubscriptionHandling<Message>

    //  recycler view for messages
    internal var messageList: ArrayList<Message> = ArrayList()
    internal var adapter = MessageAdapter()

    //  voice and image attached to message
    private lateinit var voice: ByteArray
    private lateinit var image: ByteArray

    private var playButton: PlayButton? = null
    private var recordButton: RecordButton? = null

    lateinit var menuMute: MenuItem
    lateinit var menuFave: MenuItem
    /**
     * When true, incoming messages arrive without the notification sound. onResume loads it from
     * the chat, and the mute menu item flips it.
     */
    internal var mute: Boolean = false

    /**
     * A button added to the input row in code. Each click alternates between starting and stopping
     * a recording, and mStartRecording tells which one the next click does.
     */
    inner class RecordButton(ctx: Context) : AppCompatButton(ctx) {

        var mStartRecording = true
        var clicker: View.OnClickListener = View.OnClickListener {
            onRecord(mStartRecording)
            val btnBackGround: Drawable = if (mStartRecording) {
                context.resources.getDrawable(R.drawable.mic, null)
            } else {
                context.resources.getDrawable(R.drawable.mic_red, null)
            }
            background = btnBackGround

            mStartRecording = !mStartRecording
        }

        init {
            width = 32
            height = 32
            background = context.resources.getDrawable(R.drawable.mic, null)
            setOnClickListener(clicker)
        }
    }

    /**
     * Same toggle pattern as RecordButton, driving onPlay instead of onRecord.
     */
    inner class PlayButton(ctx: Context) : AppCompatButton(ctx) {
        var mStartPlaying = true
        var clicker: View.OnClickListener = View.OnClickListener {
            onPlay(mStartPlaying)
            val btnBackGround: Drawable = if (mStartPlaying) {
                context.resources.getDrawable(R.drawable.play, null)
            } else {
                context.resources.getDrawable(R.drawable.stop, null)
            }
            background = btnBackGround

            mStartPlaying = !mStartPlaying
        }

        init {
            background = context.resources.getDrawable(R.drawable.play, null)
            setOnClickListener(clicker)
        }
    }

    /**
     * Casting the current user to User throws when nobody is logged in, so the activity must only
     * be opened after login.
     */
    init {
        currentUser = ParseUser.getCurrentUser() as User
        blockList = currentUser.getRelation("blockList")
        favoriteList = currentUser.getRelation("favoriteList")
        muteList = currentUser.getRelation("muteList")
    }

//  CREATE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        contextView = findViewById(R.id.layout)
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ringtone = RingtoneManager.getRingtone(applicationContext, notification)
        ParseAnalytics.trackAppOpenedInBackground(intent)
        setIntent(intent)

        // The target user's id comes from the push payload's toUser key when a notification opened
        // the activity, and otherwise from the toUser extra. With no extras at all, the id stays
        // null.
        val extras = intent.extras
        var id: String? = null
        if (extras != null) {
            val pushData = extras.getString("com.parse.Data")
            if (pushData != null) {
                val jo = JSONObject(pushData)
                id = jo.getString("toUser")
            } else {
                id = intent.getSerializableExtra("toUser") as String
            }
        }
        // ParseQuery.get blocks until the server answers. On a ParseException the error is only
        // logged and toUser stays null, so the non-null reads that follow throw.
        try {
            toUser = ParseUser.getQuery().get(id) as User
        } catch (pe: ParseException) {
            Log.d("DBUG", "toUser: " + pe.stackTrace)
        }

        userNickname = toUser?.nickname
        userProfilePhoto = toUser?.thumb
        placeholder = toUser?.placeHolder!!

//  layout for message activity
        val messageToolbar: Toolbar = findViewById(R.id.message_toolbar)
        setSupportActionBar(messageToolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        messageToolbar.setNavigationOnClickListener { onBackPressed() }
        val inflater: LayoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        actionBar?.setCustomView(inflater.inflate(R.layout.toolbar_message, null))

        // The same drawable serves while the thumbnail loads and when the load fails.
        Picasso.get().load(userProfilePhoto)
                .transform(CircleTransform())
                .placeholder(placeholder)
                .error(placeholder)
                .into(findViewById<ImageView>(R.id.userProfilePhoto))
        val userNicknameView: TextView = findViewById(R.id.userNickname)
        val userLastSeen: TextView = findViewById(R.id.lastSeen)
        val supportIcon: ImageView = findViewById(R.id.supportIcon)

        userNicknameView.text = userNickname
        userLastSeen.text = toUser!!.lastSeen

        // Only a user whose role is exactly "support" gets the extra icon.
        if (toUser?.role == "support") {
            supportIcon.visibility = View.VISIBLE
        }

        messageRecyclerView = findViewById(R.id.messageRecyclerView)
        chatBoxInput = findViewById(R.id.chatBoxInput)
        messageInput = findViewById(R.id.messageInputBox)
        btnSendMessage = findViewById(R.id.btnSendMessage)
        btnUploadPhoto = findViewById(R.id.btnUploadPhoto)
        imgPreview = findViewById(R.id.imgPreview)
        uploadProgressBar = findViewById(R.id.uploadProgressBar)
        // The record button is built in code and appended to the input row rather than declared in
        // the layout.
        recordButton = RecordButton(this)
        chatBoxInput.addView(recordButton)

        fileName = "${externalCacheDir?.absolutePath}/voice.amr"

        val blockMessage: View = findViewById(R.id.userIsBlocked)
        // Runs the block list query synchronously. If the other user is on it, the input row is
        // hidden and the blocked notice is shown; this is the only place that check happens.
        if (blockList.query.find().contains(toUser)) {
            chatBoxInput.visibility = View.GONE
            blockMessage.visibility = View.VISIBLE
        }

        btnSendMessage.setOnClickListener { initSendingMessage() }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Each resume asks the getChat cloud function for the chat with toUser. Everything that needs
     * the chat (read-only and mute state, history, photo button, read receipt) waits for that
     * answer, and a failed call leaves the screen without them.
     */
    override fun onResume() {
        super.onResume()
        val params = HashMap<String, String?>()
        params["to"] = toUser!!.objectId
        ParseCloud.callFunctionInBackground("getChat", params, FunctionCallback<Chat>() { result: Chat?, e: ParseException? ->
            if (e == null && result != null) {
                // pin keeps the chat in the local datastore and blocks until that write completes.
                result.pin()
                chat = result
                result.toUser = toUser
                if (chat!!.readOnly) {
                    chatBoxInput.visibility = View.GONE
                }
                // menuMute is set in onCreateOptionsMenu, so this relies on the menu having been
                // created before getChat answers.
                if (chat!!.getMute()) {
                    mute = chat!!.getMute()
                    menuMute.setIcon(R.drawable.bell_off)
                }
                fetchMessageHistory()
                // Because the photo button is wired here, it does nothing until a chat is known.
                sendPhoto()  // click on btnUploadPhoto
                val readParams = HashMap<String, String?>()
                readParams["id"] = chat?.objectId
                // Marks the chat as read on the server; the result and any error are ignored.
                ParseCloud.callFunctionInBackground("updateReadChat", readParams, FunctionCallback<Boolean>() {result: Boolean?, parseException: ParseException? -> })
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Going back unsubscribes the shared query. The empty unsubscribe callback is registered only
     * if a subscription was ever made.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        parseLiveQueryClient.unsubscribe(query)
        if (this::subscriptionHandling.isInitialized) {
            subscriptionHandling.handleUnsubscribe(SubscriptionHandling.HandleUnsubscribeCallback<Message> { unsubscribedQuery ->
            })
        }
    }

    /**
     * Runs only with a chat. Sorting newest first with a limit of 1000 keeps the latest 1000
     * messages, which are then reversed for display: messages sent at times 1, 2 and 3 arrive as
     * [3, 2, 1] and are shown as [1, 2, 3].
     */
    private fun fetchMessageHistory() {
        try {
            if (chat != null) {

                query.include("from")
                query.whereEqualTo("chat", chat)
                query.orderByDescending("createdAt")
                query.limit = 1000
                query.findInBackground(FindCallback { items, e ->
                    val messages = items as ArrayList<Message>
                    if (e == null) {
                        messageList = ArrayList()
                        messageList.addAll(messages)
                        messageList.reverse()
                        this.runMessageAdapter()

                        // Subscribing with the history query means only CREATE events for this
                        // chat reach the handler, and only after the history is in place.
                        subscriptionHandling = parseLiveQueryClient.subscribe(query)
                        subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE,
                                SubscriptionHandling.HandleEventCallback<Message> { query: ParseQuery<Message>, message: Message ->
                                    if (!messageList.contains(message)) {
                                        messageList.add(message)
                                    }
                                    // The list change is shown through runOnUiThread, and the
                                    // scroll targets the last row, where the new message sits.
                                    runOnUiThread {
                                        adapter.notifyDataSetChanged()
                                        messageRecyclerView.smoothScrollToPosition(adapter.itemCount - 1)
                                    }

                                    //                  update read message
                                    val from = message.from
                                    // Messages from the other side are marked read through
                                    // updateReadMessage and play the notification sound unless the
                                    // chat is muted. The user's own messages do neither.
                                    if (from?.objectId != currentUser.objectId) {
                                        val params = HashMap<String, String?>()
                                        params["id"] = message.objectId
                                        ParseCloud.callFunctionInBackground("updateReadMessage", params, FunctionCallback<Boolean>() {result: Boolean?, parseException: ParseException? -> })

                                        if (!mute) {
                                            ringtone.play()
                                        }
                                    }

                                })

                    }
                })

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

//  adapter messages
    internal fun runMessageAdapter() {
        messageRecyclerView.setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(this@MessageActivity)
        layoutManager.reverseLayout = false
        layoutManager.stackFromEnd = true

        messageRecyclerView.layoutManager = layoutManager
        adapter.messageAdapter(this@MessageActivity, messageList)
        messageRecyclerView.adapter = adapter
    }

//  SEND MESSAGE text,photo, voice
    private fun initSendingMessage() {
        try {
            val messageBody = messageInput.text.toString()

            val chatMessage = Message()
            chatMessage.to = toUser
            chatMessage.from = currentUser

            when(messageType) {
                "text" -> {
                    if (messageBody.isNotEmpty()) {
                        chatMessage.messageText = messageBody
                        allowedSendMessage = true
                    }
                    chatMessage.type = "text"
                    saveMessage(chatMessage)
                }
                "photo" -> {
                    // image was filled by onActivityResult before messageType became "photo".
                    file = ParseFile("photo.jpg", image)
                    file?.saveInBackground(SaveCallback {
                        if (it == null) {
                            Toast.makeText(applicationContext, "عکس ارسال شد.", Toast.LENGTH_SHORT).show()

                            attachment = file
                            hasAttachment = true
                            // The uploaded file is stored under the attachment key, which the
                            // adapter reads back to show the photo or play the clip.
                            attachment?.let { chatMessage.put("attachment", it) }
                            chatMessage.hasAttachment = hasAttachment!!
                            chatMessage.type = messageType
                            allowedSendMessage = true
                            chatMessage.messageText = "photo"
                            saveMessage(chatMessage)
                        } else {
                            Toast.makeText(applicationContext, "Error: $it", Toast.LENGTH_SHORT).show()
                        }
                    }, ProgressCallback { percentDone ->
                    })

                }
                "voice" -> {
                    // voice was filled by stopRecording before messageType became "voice".
                    file = ParseFile("voice.amr", voice)
                    file?.saveInBackground(SaveCallback {
                        if (it == null) {
                            Toast.makeText(applicationContext, "File Uploaded", Toast.LENGTH_SHORT).show()

                            attachment = file
                            hasAttachment = true
                            attachment?.let { chatMessage.put("attachment", it) }
                            chatMessage.hasAttachment = hasAttachment!!
                            chatMessage.type = messageType
                            allowedSendMessage = true
                            chatMessage.messageText = "voice"
                            saveMessage(chatMessage)

                        } else {
                            Toast.makeText(applicationContext, "Error: $it", Toast.LENGTH_SHORT).show()
                        }
                    }, ProgressCallback { percentDone ->
                    })
                }
            }
        } catch (exception: Exception) {
        }
    }

//  save message
    private fun saveMessage(message: Message) {
        try {
            if (allowedSendMessage) {
                btnSendMessage.isEnabled = false
                message.saveEventually(SaveCallback { e->
                    if (e == null) {
                        messageInput.setText(null)
                        hasAttachment = false
                        attachment = null
                        messageType = "text"
                        allowedSendMessage = false
                        imgPreview.setImageBitmap(null)
                    } else {
                        if (e.message != null) {
                            // The server's error message picks the reaction: requiresubscription
                            // opens SubscriptionActivity with action new, while userblocked and
                            // any other text only show a toast.
                            when (e.message) {
                                "requiresubscription" -> {
                                    Toast.makeText(this@MessageActivity, "برای ارسال پیام، باید عضویت ویژه داشته باشید.", Toast.LENGTH_SHORT).show()
                                    val intent = Intent(this@MessageActivity, SubscriptionActivity::class.java)
                                    intent.putExtra("action", "new")
                                    startActivity(intent)
                                }
                                "userblocked" -> {
                                    Toast.makeText(this@MessageActivity, "ارسال پیام به این کاربر امکاانپذیر نمی باشد.", Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    Toast.makeText(this@MessageActivity, "خطا در ارسال پیام.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            Toast.makeText(this@MessageActivity, "خطا در ارسال پیام.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    allowedSendMessage = false
                    btnSendMessage.isEnabled = true
                })
            }
        } catch (e: Exception) {
        }
    }

//    select photo to send
    private fun sendPhoto() {

        btnUploadPhoto = findViewById(R.id.btnUploadPhoto)
        imgPreview = findViewById(R.id.imgPreview)

            btnUploadPhoto.setOnClickListener {
                CropImage.activity()
                        .setCropMenuCropButtonTitle("ارسال")
                        .setActivityTitle("انتخاب عکس")
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this@MessageActivity)

            }
    }

//  get active result for crop photo
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val imageBytes = convertImageToByte(resultUri)
                ParseFile("photo.jpg", imageBytes)
                image = imageBytes!!

                hasAttachment = true
                messageType = "photo"
                btnSendMessage.isEnabled = true
                initSendingMessage()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }

    internal fun onRecord(start: Boolean) {
        if (start) {
            startRecording()
        } else {
            stopRecording()
        }
    }

    internal fun onPlay(start: Boolean) {
        if (start) {
            startPlaying()
        } else {
            stopPlaying()
        }
    }

    /**
     * Plays the file at fileName and prepares it synchronously. An IOException is ignored and
     * leaves an unstarted player in mPlayer.
     */
    private fun startPlaying() {
        mPlayer = MediaPlayer().apply {
            try {
                setDataSource(fileName)
                prepare()
                start()
            } catch (e: IOException) {
            }

        }
    }

    private fun stopPlaying() {
        mPlayer?.release()
        mPlayer = null
    }

    /**
     * Records AMR narrowband audio from the microphone into the pipe's write end. setMaxDuration
     * takes milliseconds, so 2 * 60000 caps a clip at 120000 ms, which is two minutes.
     */
    private fun startRecording() {
        mRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFile(parcelWrite.fileDescriptor)
            setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setAudioEncodingBitRate(16)
            setAudioSamplingRate(44100)
            setMaxDuration(2 * 60000)

            try {
                prepare()
            } catch (e: IOException) {
            }

            start()
        }
    }

    /**
     * Stopping ends the clip, copies what the pipe returns into voice and switches to voice mode.
     * The clip is sent only on the next tap on send.
     */
    private fun stopRecording() {
        mRecorder?.apply {
            stop()
            release()
        }
        mRecorder = null

        // a single read from the pipe fills the voice buffer
        val stream = ByteArrayOutputStream()
        val inputStream = FileInputStream(parcelRead.fileDescriptor)
        val buffer = ByteArray(24096)
        val bytesRead = inputStream.read(buffer, 0, buffer.size)
        stream.write(buffer, 0, bytesRead)

        voice = stream.toByteArray()
        messageType = "voice"
        hasAttachment = true
        btnSendMessage.isEnabled = true
    }

    /**
     * Releasing both here frees the microphone and the player whenever the screen stops being
     * visible. The next recording or playback creates new ones.
     */
    override fun onStop() {
        super.onStop()
        mRecorder?.release()
        mRecorder = null

        mPlayer?.release()
        mPlayer = null
    }

    /**
     * Decodes the image at the URI and re-encodes it as JPEG at quality 100. The result is null
     * when the content resolver throws FileNotFoundException.
     */
    private fun convertImageToByte(uri: Uri): ByteArray? {
        var data: ByteArray? = null
        try {
            val cr = baseContext.contentResolver
            val bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri))
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            data = baos.toByteArray()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return data
    }

    /**
     * Copies the chat's mute flag; a null chat throws.
     */
    private fun mute(chats: Chat?) {
        mute = chats!!.getMute()
    }

    //    Menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // menuMute and menuFave are set here, and onResume and the menu handler use them later.
        // The favorite list query runs synchronously and shows the filled star when toUser is on
        // it.
        menuInflater.inflate(R.menu.message_menu, menu)
        menuMute = menu?.findItem(R.id.action_mute)!!
        menuFave = menu?.findItem(R.id.action_favorite)!!
        if (favoriteList.query.find().contains(toUser)) {
            menuFave.setIcon(R.drawable.star)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Block and favorite add toUser to the relation and save the current user synchronously. The
     * block check in onCreate, not this item, is what hides the input row.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_block -> {
                blockList.add(toUser)
                currentUser.save()
                Snackbar.make(contextView, "کاربر مسدود شد", Snackbar.LENGTH_SHORT)
                        .setAnchorView(R.id.chatBoxInput).show()
            }
            // The report names the chat and toUser by id, and the snackbar shows only when the
            // cloud function returns no error.
            R.id.action_report -> {
                val params = HashMap<String, String?>()
                params["chat"] = chat?.objectId
                params["to"] = toUser?.objectId
                ParseCloud.callFunctionInBackground("report", params, FunctionCallback<Boolean>() {result: Boolean?, parseException: ParseException? ->
                    if (parseException == null) {
                        Snackbar.make(contextView, "گزارش تخلف ثبت گردید", Snackbar.LENGTH_SHORT)
                                .setAnchorView(R.id.chatBoxInput).show()
                    }
                })

            }
            R.id.action_favorite -> {
                favoriteList.add(toUser)
                currentUser.save()
                Snackbar.make(contextView, "کاربر به لیست علاقه مندی افزوده شد", Snackbar.LENGTH_SHORT)
                        .setAnchorView(R.id.chatBoxInput).show()
                menuFave.setIcon(R.drawable.star)
            }
            // Mute needs a known chat. It flips the flag, swaps the bell icon and adds or removes
            // the chat in muteList, saving in the background; the ringtone check uses the new flag
            // at once.
            R.id.action_mute -> {
                if (chat != null) {
                    if (!mute) {
                        mute = true
                        menuMute.setIcon(R.drawable.bell_off)
                        muteList.add(chat)
                    } else {
                        mute = false
                        menuMute.setIcon(R.drawable.bell_ring)
                        muteList.remove(chat)
                    }
                    currentUser.saveInBackground()
                }
            }
            else -> return super.onOptionsItemSelected(item)

        }
        return true
    }

}
