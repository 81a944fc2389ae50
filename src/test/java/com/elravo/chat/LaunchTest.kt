/*
 * Starts SplashActivity in different sign-in states and reads which activity it opens next. It
 * checks the route for no user, a user with no profile, a user with no photo, a complete user, and
 * a session the server has revoked. It also checks that the error handler alone opens Auth.
 */
package com.elravo.chat

import com.parse.ParseException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Launch and routing, and session expiry. */
class LaunchTest : AppFixture() {
    /**
     * Signs in when a user is given, then waits for the first activity the splash starts and
     * returns its class name.
     */
    private fun routeOf(user: TestUser?): String {
        if (user != null) signIn(user)
        val splash = start<SplashActivity>()
        return waitForStarted(splash).component!!.className
    }

    @Test
    fun nobodySignedInReachesAuth() {
        assertEquals(Auth::class.java.name, routeOf(null))
    }

    @Test
    fun completedUserWithPhotoReachesMain() {
        val user = Server.completeUser()
        user.update(JSONObject().put("photo", Server.uploadPhoto()))
        assertEquals(MainActivity::class.java.name, routeOf(user))
    }

    @Test
    fun completedUserWithoutPhotoReachesPhotoStep() {
        assertEquals(ProfilePhotoActivity::class.java.name, routeOf(Server.completeUser()))
    }

    @Test
    fun notCompletedUserReachesSignup() {
        signIn(Server.newUser())
        val intent = waitForStarted(start<SplashActivity>())
        assertEquals(SignupActivity::class.java.name, intent.component!!.className)
        assertEquals("signup", intent.getStringExtra("action"))
    }

    @Test
    fun invalidSessionLogsOutToAuth() {
        val user = Server.completeUser()
        signIn(user)
        // Logging out on the server revokes the token that the app still holds from signIn.
        Server.call("POST", "logout", master = false, session = user.session)
        val splash = start<SplashActivity>()
        assertEquals(Auth::class.java.name, waitForStarted(splash).component!!.className)
        waitUntil { com.parse.ParseUser.getCurrentUser() == null }
        // One second later nothing else has been started, so Auth opened only once.
        assertNothingStarted(splash) // Auth opens once
    }

    @Test
    fun invalidSessionErrorOpensAuth() {
        // Called directly, with no activity on screen, the handler's start of Auth is recorded on
        // the application.
        ParseErrorHandler.handleParseError(ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token"))
        assertEquals(Auth::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
