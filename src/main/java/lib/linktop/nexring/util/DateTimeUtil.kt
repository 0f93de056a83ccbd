/*
 * Provides helpers for rounding, calendar day boundaries, timestamp formatting and durations
 * written as hours.minutes, where the two decimal digits hold minutes rather than fractions of an
 * hour. The day-boundary functions work on a copy of their input Calendar and fall back to today
 * when given null.
 */
package lib.linktop.nexring.util

import android.os.Build
import android.util.Base64
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

object DateTimeUtil {
fun roundToOneDecimal(value: Double) = roundToDecimals(value, 1)
fun roundToDecimals(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    // Ties round upward, and a scaled value beyond Int range clamps: 2.456 with 2 decimals becomes
    // 246 / 100.0 = 2.46.
    return (value * factor).roundToInt() / factor
}
fun roundFloatToDecimals(value: Float, decimals: Int): Float {
    val factor = 10.0.pow(decimals).toFloat()
    return (value * factor).roundToInt() / factor
}

fun isSameDay(ts1: Long, ts2: Long): Boolean {
    val cal1 = Calendar.getInstance().apply { timeInMillis = ts1 }
    val cal2 = Calendar.getInstance().apply { timeInMillis = ts2 }
    // Both timestamps are read in the default time zone.
    return cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
            && cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]
}

fun startOfDay(calendar: Calendar?): Calendar {
    // Cloning keeps the caller's Calendar unchanged; a null input yields today's midnight.
    val calendarCopy = calendar?.clone() as Calendar?
        ?: todayStart()
    return calendarCopy.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}

fun endOfDay(calendar: Calendar?): Calendar {
    val calendarCopy = calendar?.clone() as Calendar?
        ?: todayStart()
    return calendarCopy.apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }
}

fun endOfDayMillis(calendar: Calendar?) = endOfDay(calendar).timeInMillis
fun startOfDayMillis(calendar: Calendar?) = startOfDay(calendar).timeInMillis

fun todayStart() = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun calendarFromMillis(millis: Long?): Calendar {
    return if (millis == null) todayStart()
    else Calendar.getInstance().also { it.timeInMillis = millis }
}
/**
 * Zero is treated as no value and shown as "-".
 */
fun formatMillis(format: SimpleDateFormat, millis: Long) = if (millis == 0L) "-" else format.format(Date(millis))

inline fun createDateFormat(format: String, locale: Locale) = SimpleDateFormat(format, locale)

fun isoDateFormat(): SimpleDateFormat =
    createDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())

fun hoursToMillis(hours: Float): Long {
    val intPart = hours.toInt()
    // The fraction is read as minutes, so 1.30 gives 60 + 30 = 90 minutes, or 5,400,000 ms.
    val minuteDecimal = ((hours - intPart) * 100).roundToInt()
    val totalMinutes = intPart * 60 + minuteDecimal
    return (totalMinutes * 60 * 1000).toLong()
}

fun formatHourMinute(hours: Float): String {
    var hour = hours.toInt()
    var minute = ((hours - hour) * 100).roundToInt()
    // Negative inputs wrap back from midnight: -0.30 gives hour 0 and minute -30, then 23:30, and
    // -1.0 becomes 23:00.
    if (hour <= 0 && minute < 0) {
        hour += 23
        minute += 60
    } else if (hour < 0 && minute == 0) {
        hour += 24
    }
    return "%02d:%02d".format(hour, minute)
}

// 返回 小时.分钟 形式的时长, 分钟占两位小数, 如 1.30 表示 1 小时 30 分钟
fun elapsedHours(laterTs: Long, earlyTs: Long): Float {
    // Leftover seconds are dropped: 5,430 s gives hours 1 and minutes 30, returned as 1.30.
    val elapsed = (laterTs - earlyTs) / 1000
    val hours = elapsed / (60 * 60)
    val minutes = elapsed % (60 * 60) / 60
    return roundFloatToDecimals(hours + minutes / 100.0f, 2)
}

fun String.urlEncodeBase64(): String {
    val base64String = Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
    // The overload that takes a Charset exists only from API 33, so older devices use the
    // single-argument form.
    return if (Build.VERSION.SDK_INT >= 33) {
        URLEncoder.encode(base64String, Charsets.UTF_8)
    } else {
        URLEncoder.encode(base64String)
    }
}
}
