/*
 * Converts a yyyy-MM-dd date string to MMM dd, yyyy form, taking the month name from the default
 * locale.
 */
package com.welrovik.filterloop.common

import java.text.SimpleDateFormat

class DateUtils {
    companion object {
        @JvmStatic
        fun format(inputDate: String): String {
            return SimpleDateFormat("yyyy-MM-dd").parse(inputDate)
                    .let {
                        SimpleDateFormat("MMM dd, yyyy").format(it)
                    }
        }
    }
}
