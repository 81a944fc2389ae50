package com.elravo.chat

import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppFixture() {
    @Test
    fun nobodySignedInReachesAuth() {
        val splash = start<SplashActivity>()
        assertEquals(Auth::class.java.name, waitForStarted(splash).component!!.className)
    }
}
