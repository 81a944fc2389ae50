/*
 * Turns a past moment into short relative text such as minutes, hours or days ago, with the words
 * taken from string resources. getTimeAgo takes a numeric timestamp and covertTimeToText parses a
 * date written in Date.toString() form. Each picks the first band that fits, from smallest gap to
 * largest, and divides the gap down to a whole count. Both read their words through getString, so
 * App.context must be set before either is called.
 */
package com.elravo.chat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeAgo {
    private const val SECOND_MILLIS = 1000
    /**
     * The !! throws if App.context is still null.
     */
    private fun getString(string: Int): String {
        return App.context!!.resources.getString(string)
    }

    /**
     * Interval lengths in milliseconds; a week comes to 604,800,000.
     */
    private var MINUTE_MILLIS = 60 * SECOND_MILLIS
    private var HOUR_MILLIS = 60 * MINUTE_MILLIS
    private var DAY_MILLIS = 24 * HOUR_MILLIS
    private var WEEK_MILLIS = 7 * DAY_MILLIS
    private val MONTH_MILLIS: Int = 30 * DAY_MILLIS

    /**
     * Returns null for a zero, negative or future time. Counts are truncated and joined to their
     * word with nothing between. A 45-minute gap gives "45" plus the minutes text, 10 days falls
     * in the under-two-weeks band as "1" week, and 20 days goes back to "20" days.
     */
    fun getTimeAgo(time: Long): String? {
        var time = time
        // A value such as 1,700,000,000 is below this cutoff and becomes 1,700,000,000,000.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000
        }
        val now = System.currentTimeMillis()
        if (time > now || time <= 0) {
            return null
        }
        val diff = now - time
        return if (diff < MINUTE_MILLIS) {
            getString(R.string.ago_just_now)
        } else if (diff < 2 * MINUTE_MILLIS) {
            getString(R.string.ago_a_minute_ago)
        } else if (diff < 50 * MINUTE_MILLIS) {
            (diff / MINUTE_MILLIS).toString() + getString(R.string.ago_minutes_ago)
        } else if (diff < 90 * MINUTE_MILLIS) {
            getString(R.string.ago_an_hour_ago)
        } else if (diff < 24 * HOUR_MILLIS) {
            (diff / HOUR_MILLIS).toString() + getString(R.string.ago_hours_ago)
        } else if (diff < 48 * HOUR_MILLIS) {
            getString(R.string.ago_yesterday)
        } else if (diff < 7 * DAY_MILLIS) {
            (diff / DAY_MILLIS).toString() + getString(R.string.ago_days_ago)
        } else if (diff < 2 * WEEK_MILLIS) {
            (diff / WEEK_MILLIS).toString() + getString(R.string.ago_week_ago)
        } else {
            (diff / DAY_MILLIS).toString() + getString(R.string.ago_days_ago)
        }
    }


    /**
     * Measures the parsed date against now and returns null, after printing the stack trace, when
     * the text doesn't parse. Units are truncated, so 100 minutes gives hour 1 and "1" hours. From
     * 7 days on it counts 360-day years and 30-day months: 400 days reads 1 year, 45 days 1 month
     * and 20 days 2 weeks.
     */
    fun covertTimeToText(dataDate: String): String? {
        var convTime: String? = null
        val prefix = ""
        val suffix = " "
        try {
            // Date.toString() writes English day and month names whatever the device's locale.
            val dateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US)
            val pasTime = dateFormat.parse(dataDate)
            val nowTime = Date()
            val dateDiff = nowTime.time - pasTime!!.time
            val second = TimeUnit.MILLISECONDS.toSeconds(dateDiff)
            val minute = TimeUnit.MILLISECONDS.toMinutes(dateDiff)
            val hour = TimeUnit.MILLISECONDS.toHours(dateDiff)
            val day = TimeUnit.MILLISECONDS.toDays(dateDiff)
            // A future date gives a negative gap, which lands here as just now.
            convTime = if (second < 10) {
                getString(R.string.ago_just_now)
            } else if (second < 60) {
                second.toString() + suffix + getString(R.string.ago_second_ago)
            } else if (minute < 60) {
                minute.toString() + suffix + getString(R.string.ago_minutes_ago)
            } else if (minute < 90) {
                suffix + getString(R.string.ago_an_hour_ago)
            } else if (hour < 24) {
                hour.toString() + suffix + getString(R.string.ago_hours_ago)
            } else if (hour < 48) {
                prefix + getString(R.string.ago_yesterday)
            } else if (day >= 7) {
                if (day > 360) {
                    (day / 360).toString() + suffix + getString(R.string.ago_years_ago)
                } else if (day > 30) {
                    (day / 30).toString() + suffix + getString(R.string.ago_months_ago)
                } else {
                    (day / 7).toString() + suffix + getString(R.string.ago_week_ago)
                }
            } else if (day < 7) {
                day.toString() + suffix + getString(R.string.ago_days_ago)
            } else {
                null
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return convTime
    }
}
