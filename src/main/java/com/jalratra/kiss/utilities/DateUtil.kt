package com.jalratra.kiss.utilities

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates as "yyyy-MM-dd" in the CHINA locale.
 */
object DateUtil {

    /**
     * A new format on each call, since SimpleDateFormat isn't thread-safe.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    fun getDateFormat(date: Date): String = format().format(date)

    /**
     * Whole years from [birthday] to [today] ("yyyy-MM-dd"), e.g. "5岁". The birthday is a
     * timestamp in seconds (all digits) or a "yyyy-MM-dd" date; a null one gives "".
     */
    fun getAge(birthday: String?, today: String): String {
        val text = birthday?.trim() ?: return ""
        val born = Calendar.getInstance()
        val now = Calendar.getInstance()
        // All digits means seconds since the epoch, scaled to milliseconds.
        born.time = if (text.isNotEmpty() && text.all { it.isDigit() }) Date(text.toLong() * 1000)
        else format().parse(text) ?: return ""
        now.time = format().parse(today) ?: return ""
        var age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH) - born.get(Calendar.MONTH)
        // Birthday not yet reached this year: born 2015-06-10, today 2020-06-09 gives 4岁.
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) age--
        return "${age}岁"
    }
}
