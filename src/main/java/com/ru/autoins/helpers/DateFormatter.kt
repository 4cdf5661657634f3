/*
 * Turns dates and times into text and back using fixed patterns in the Russian locale. Every
 * method goes through one of six SimpleDateFormat instances, built once from the pattern constants
 * at the bottom and shared by all callers. String inputs are parsed with one pattern and, where a
 * method reformats them, printed with another. When text does not match the pattern, the parse
 * surfaces the formatter's ParseException.
 */
package com.ru.autoins.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatter {

private val mDateFormat = SimpleDateFormat(DATE_FORMAT, Locale("ru", "RU"))
private val mTimeFormat = SimpleDateFormat(TIME_FORMAT, Locale("ru", "RU"))
private val mTimeFormatWithoutSecond = SimpleDateFormat(TIME_FORMAT_WITHOUT_SECOND, Locale("ru", "RU"))
private val mDateTimeFormat = SimpleDateFormat(DATE_TIME_FORMAT, Locale("ru", "RU"))
private val mDateTimeFormatWithoutSecond = SimpleDateFormat(DATE_TIME_FORMAT_WITHOUT_SECOND, Locale("ru", "RU"))
private val mTimeDateFormatWithoutSeconds = SimpleDateFormat(TIME_DATE_FORMAT_WITHOUT_SECONDS, Locale("ru", "RU"))

/**
 * Month is zero-based as in Calendar, so month 0 prints as "01". The current time of day stays in
 * the Calendar, but the pattern drops it.
 */
fun formatDate(year: Int, month: Int, day: Int): String {
    val date = Calendar.getInstance()
    date.set(year, month, day)
    return formatDate(date)
}

/**
 * Seconds are forced to zero, so formatTime(9, 5) gives "09:05:00".
 */
fun formatTime(hourOfDay: Int, minute: Int): String {
    val time = Calendar.getInstance()
    time.set(Calendar.HOUR_OF_DAY, hourOfDay)
    time.set(Calendar.MINUTE, minute)
    time.set(Calendar.SECOND, 0)
    return mTimeFormat.format(time.time)
}

fun formatTimeWithoutSeconds(hourOfDay: Int, minute: Int): String {
    val time = Calendar.getInstance()
    time.set(Calendar.HOUR_OF_DAY, hourOfDay)
    time.set(Calendar.MINUTE, minute)
    time.set(Calendar.SECOND, 0)
    return mTimeFormatWithoutSecond.format(time.time)
}

fun formatDate(date: Calendar): String = mDateFormat.format(date.time)
fun formatDate(date: Date): String = mDateFormat.format(date)

/**
 * Passes the millisecond Long from date.time, which DateFormat.format accepts as a Number.
 */
fun formatTime(date: Date): String = mTimeFormat.format(date.time)

/**
 * Parses with HH:mm and prints with the same pattern, so text that does not match throws instead
 * of passing through unchanged.
 */
fun formatTimeWithoutSeconds(source: String?): String {
    val dateTime = stringToTimeWithoutSeconds(source)
    return mTimeFormatWithoutSecond.format(dateTime.time)
}

fun formatDateTimeWithoutSeconds(source: String?): String {
    val dateTime = stringDateTimeWithoutSeconds(source)
    return mDateTimeFormatWithoutSecond.format(dateTime.time)
}

fun formatDateTime(date: Date): String = mDateTimeFormat.format(date)

fun formatTimeDate(date: Date): String = mTimeDateFormatWithoutSeconds.format(date)

/**
 * Swaps hyphens for dots without reordering the fields, so yyyy-MM-dd output becomes yyyy.MM.dd.
 */
fun String.dateFormat() = this.replace("-", ".")

fun stringToDate(source: String): Date = mDateFormat.parse(source)

fun stringToTimeWithoutSeconds(source: String?): Date = mTimeFormatWithoutSecond.parse(source)

fun stringDateTimeWithoutSeconds(source: String?): Date = mDateTimeFormatWithoutSecond.parse(source)

/**
 * Unlike the other parsers, a null source yields null instead of reaching the formatter.
 */
fun stringToDateTime(source: String?): Date? = source?.let { mDateTimeFormat.parse(source) }

const val DATE_FORMAT = "yyyy-MM-dd"
const val TIME_FORMAT = "HH:mm:ss"
const val TIME_FORMAT_WITHOUT_SECOND = "HH:mm"
const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
const val DATE_TIME_FORMAT_WITHOUT_SECOND = "yyyy-MM-dd HH:mm"
const val TIME_DATE_FORMAT_WITHOUT_SECONDS = "HH:mm dd.MM.yyyy"
}
