/*
 * Loads the current user's accidents from the database, sorts them newest first by parsed date,
 * and passes the list to the callback.
 */
package com.ru.autoins.repository

import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.model.Accident

internal suspend fun loadAccidents(completion: (List<Accident>) -> Unit) {
    completion(
            AccidentRepository.db.accidentDao().getAll(UserRepository.getCurrentUserAsync()!!.userId)
                    .sortedByDescending {
                        DateFormatter.stringToDateTime(it.date)
                    })
}
