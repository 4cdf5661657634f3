/*
 * Builds click handlers that open Android date and time pickers and write the picked value back
 * into the clicked view. Each value is a curried lambda. The first call fixes the dialog settings
 * and callback, and the returned function is meant to be set as a View's click listener. Picked
 * values go to the view as text formatted by DateFormatter, then to the caller's completion.
 */
package com.ru.autoins.helpers

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.ru.autoins.helpers.DateFormatter.formatDate
import com.ru.autoins.helpers.DateFormatter.formatTime
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import java.util.Date

val showDatePickerDialog: (context: Context?, currentDate: Date?, minDate: Long?, maxDate: Long?, completion: (year: Int, month: Int, dayOfMonth: Int) -> Unit) -> (view: View) -> Unit = { context, currentDate, minDate, maxDate, completion ->
    { view: View ->
        val calendar: Calendar = Calendar.getInstance()
        // Without currentDate, the dialog opens on today.
        currentDate?.let {
            calendar.time = it
        }

        val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            (view as? EditText)?.setText(formatDate(year, month, dayOfMonth))
            (view as? EditText)?.error = null
            // The month is zero-based, matching what formatDate expects.
            completion(year, month, dayOfMonth)
        }

        // With no context, nothing is shown and completion is never called.
        context?.let {
            val dialog = DatePickerDialog(it, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            // Bounds are epoch milliseconds and are applied only when given.
            minDate?.let {
                timeInMillis -> dialog.datePicker.minDate = timeInMillis
            }
            maxDate?.let{
                timeInMillis -> dialog.datePicker.maxDate = timeInMillis
            }
            dialog.show()
        }
    }
}

val showTimePickerDialog: (fragmentManager: FragmentManager?, completion: (hourOfDay: Int, minute: Int) -> Unit) -> (view: View) -> Unit = {fragmentManager, completion ->
    { view: View ->
        val calendar: Calendar = Calendar.getInstance()

        // EditText is also a TextView, so both get the text. The second argument goes unused
        // because seconds are disabled, and the text always ends in ":00".
        val timeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute, second ->
            (view as? TextView)?.text = formatTime(hourOfDay, minute)
            completion(hourOfDay, minute)
        }

        fragmentManager?.let {
            // Passing true selects 24-hour mode. Both the initial time and the maximum time are
            // the time of the click.
            val dialog = TimePickerDialog.newInstance(timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
            // Times later than the current one cannot be picked
            dialog.setMaxTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), 0)
            dialog.enableSeconds(false)
            dialog.show(it, null)
        }
    }
}
