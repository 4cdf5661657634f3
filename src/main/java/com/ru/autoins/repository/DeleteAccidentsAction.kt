package com.ru.autoins.repository

import android.os.AsyncTask
import com.ru.autoins.model.Accident

internal class DeleteAccidentsAction(private val accidents: List<Accident>) : ((Unit) -> Unit) -> Unit {

    /**
     * Deletes each accident on the shared AsyncTask executor and returns at once. The callback is
     * invoked there once they are all deleted.
     */
    override fun invoke(callback: (Unit) -> Unit) {
        AsyncTask.execute {
            accidents.forEach {
                AccidentRepository.db.accidentDao().delete(it)
            }
            callback(Unit)
        }
    }
}
