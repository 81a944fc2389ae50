package com.elravo.chat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.parse.ParseReset
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The local Parse server, reached as the app and with the master key (test set-up only). */
object Server {
    val url: String = System.getProperty("parse.server", "https://127.0.0.1:1337/api")
    private const val MASTER_KEY = "local-master-key"

    fun call(method: String, path: String, body: JSONObject? = null, master: Boolean = true, session: String? = null): JSONObject =
        send(method, path, body?.toString()?.toByteArray(), "application/json", master, session)

    private fun send(method: String, path: String, body: ByteArray?, type: String, master: Boolean, session: String?): JSONObject {
        val connection = URL("$url/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_APP_ID")
        connection.setRequestProperty("Content-Type", type)
        if (master) connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY)
        if (session != null) connection.setRequestProperty("X-Parse-Session-Token", session)
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** The latest code that the SMS stand-in wrote to the server's log for this number. */
    fun smsCode(phone: String): String =
        Regex("to $phone: code (\\d+)").findAll(File("stubs/server/server.log").readText()).last().groupValues[1]

    fun function(name: String, params: JSONObject, session: String? = null): JSONObject =
        call("POST", "functions/$name", params, master = false, session = session)

    /** A mobile number that no earlier run used. */
    fun newPhone() = "09" + (100000000..999999999).random()

    /** Signs a new number in through the cloud functions and sets [fields] on its user. */
    fun newUser(fields: JSONObject = JSONObject()): TestUser {
        val phone = newPhone()
        function("initAuth", JSONObject().put("phoneNumber", phone))
        val user = function("logIn", JSONObject().put("phoneNumber", phone).put("code", smsCode(phone))).getJSONObject("result")
        val test = TestUser(user.getString("objectId"), user.getString("sessionToken"), phone)
        if (fields.length() > 0) test.update(fields)
        return test
    }

    fun completeUser(nickname: String = "Sara", gender: String = "f", year: Int = 1370) = newUser(
        JSONObject().put("nickname", nickname).put("gender", gender)
            .put("birthDay", JSONObject().put("year", year).put("month", 3))
    )

    /** Uploads a small JPEG and gives its file JSON, as the photo field takes it. */
    fun uploadPhoto(): JSONObject {
        val bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
        val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        return send("POST", "files/photo.jpg", bytes.toByteArray(), "image/jpeg", true, null).put("__type", "File")
    }

    /** A message saved as its sender saves it (the server's rules apply). */
    fun message(from: TestUser, to: TestUser, text: String): JSONObject = call(
        "POST", "classes/Message", JSONObject().put("from", from.pointer).put("to", to.pointer)
            .put("text", text).put("type", "text"), master = false, session = from.session
    )

    /** The objects of [className] that match [where], with further query [options] such as "limit=1&". */
    fun find(className: String, where: JSONObject, options: String = ""): org.json.JSONArray =
        call("GET", "classes/$className?${options}where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")

    /** The ids of the users in [user]'s relation [key]. */
    fun related(user: TestUser, key: String, className: String = "_User"): List<String> {
        val results = find(className, JSONObject().put("\$relatedTo", JSONObject().put("object", user.pointer).put("key", key)))
        return (0 until results.length()).map { results.getJSONObject(it).getString("objectId") }
    }

    fun pointer(className: String, id: String): JSONObject =
        JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id)
}

/** The ages that a solar hijri birth year gives today: Nowruz, its new year, falls on 20 or 21 March. */
fun ages(birthYear: Int) = java.time.LocalDate.now().year.let { (it - 622 - birthYear)..(it - 621 - birthYear) }

class TestUser(val id: String, val session: String, val phone: String) {
    fun update(fields: JSONObject) = Server.call("PUT", "classes/_User/$id", fields)
    fun get(): JSONObject = Server.call("GET", "classes/_User/$id")
    val pointer get() = Server.pointer("_User", id)
    fun addTo(key: String, other: JSONObject) =
        update(JSONObject().put(key, JSONObject().put("__op", "AddRelation").put("objects", org.json.JSONArray().put(other))))

    /** Gives this user a valid subscription (status 1, not expired). */
    fun subscribe(): TestUser {
        val plan = Server.call("GET", "classes/Plan?limit=1").getJSONArray("results").getJSONObject(0)
        val expire = System.currentTimeMillis() / 1000 + 3 * 86400 + 3600
        val sub = Server.call("POST", "classes/Subscription", JSONObject().put("status", 1).put("expire", expire)
            .put("type", "vip").put("plan", Server.pointer("Plan", plan.getString("objectId")))
            .put("duration", JSONObject().put("shamsi", JSONObject().put("start", "1398/01/01").put("end", "1398/01/04"))))
        update(JSONObject().put("subscription", Server.pointer("Subscription", sub.getString("objectId"))))
        return this
    }
}

/** Base of the screen tests: the app as Robolectric starts it, against the local server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppFixture {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun hostStart() {
        // Normal permissions, which Android grants at install.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        FirebaseApp.initializeApp(app)
        // The manifest's content providers, which Android creates before the application.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // The device's notification sound.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
            org.robolectric.shadows.util.DataSource.toDataSource(app, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0)
        )
    }

    @After
    fun resetParse() {
        ParseReset.reset()
    }

    fun signIn(user: TestUser): User = ParseUser.become(user.session) as User

    /** Runs the main looper (unless not [idle]) until [condition] holds (Parse answers on background threads). */
    fun waitUntil(seconds: Int = 20, idle: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            Thread.sleep(50)
        }
    }

    inline fun <reified T : Activity> start(intent: android.content.Intent? = null): T {
        val i = intent ?: android.content.Intent(RuntimeEnvironment.getApplication(), T::class.java)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /** MainActivity signed in as [user], on navigation [item], once its view [shown] is there. */
    fun mainOn(user: TestUser, item: Int, shown: Int): MainActivity {
        signIn(user)
        val main = start<MainActivity>()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view).selectedItemId = item
        waitUntil { main.findViewById<View>(shown) != null }
        return main
    }

    /** The next activity that [activity] started, as its class name. */
    fun nextStarted(activity: Activity): android.content.Intent? = shadowOf(activity).nextStartedActivity

    /** Gives a background answer a second to arrive, then checks that [activity] started nothing more. */
    fun assertNothingStarted(activity: Activity) {
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        org.junit.Assert.assertNull(nextStarted(activity))
    }

    fun waitForStarted(activity: Activity): android.content.Intent {
        var intent: android.content.Intent? = null
        waitUntil { intent = nextStarted(activity); intent != null }
        return intent!!
    }

    /**
     * Answers the crop screen that [host] started: the gallery (another app) gives a picked JPEG,
     * the crop button is pressed, and the result goes back to [host].
     */
    fun cropPhoto(host: Activity) {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitUntil { shadowOf(host).nextStartedActivityForResult?.also { request = it } != null }
        val crop = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, request!!.intent).setup().get()
        val gallery = shadowOf(crop).nextStartedActivityForResult
        val picked = File(app.cacheDir, "picked.jpg")
        val bitmap = android.graphics.Bitmap.createBitmap(600, 400, android.graphics.Bitmap.Config.ARGB_8888)
        picked.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(crop).receiveResult(gallery.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(picked)))
        (crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        repeat(2) { nextStarted(host) } // the crop screen and the gallery, started for results
        shadowOf(host).receiveResult(request!!.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /** Waits until [view] shows the image loaded from [url], not a placeholder. */
    fun waitForImage(view: android.widget.ImageView, url: String) {
        val bytes = URL(url).readBytes()
        val image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) // Picasso delivers its results in delayed batches
            (view.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.sameAs(image) == true
        }
    }

    /** The texts under [view]; with [shownOnly] false, also those of views not shown. */
    fun texts(view: View, shownOnly: Boolean = true): List<String> = when (view) {
        is TextView -> if (view.isShown || !shownOnly) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), shownOnly) }
        else -> emptyList()
    }

    /** The rows of [list], once it is laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
