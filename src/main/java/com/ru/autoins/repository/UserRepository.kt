/*
 * Reads the current user from the local database by the id kept in preferences, and fetches user
 * data from the server. The fetch turns the response's first error or a bad status into a message
 * and returns only that message; otherwise it saves the user and the driving license locally and
 * returns them. Both methods share the application's database.
 */
package com.ru.autoins.repository

import com.ru.autoins.api.ApiService
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.model.DrivingLicense
import com.ru.autoins.model.User
import com.ru.autoins.utility.AppPreferences

object UserRepository {

    private val db = RsaApplication.db

    /**
     * Returns user from local database or null
     */
    suspend fun getCurrentUserAsync(): User? {

        return db.userDao().getUserAsync(AppPreferences.currentUserId)
    }

    /**
     * Fetches user from the server
     */
    suspend fun fetchUserDataAsync(): Triple<User?, DrivingLicense?, String?> {

        var user: User
        var drivingLicense: DrivingLicense?
        var statusMessage: String?

        val response = ApiService.getUserDataAsync()

        // Only the first error in the list picks one of the fixed messages below.
        val error = response.errors.firstOrNull()
        statusMessage = when {
            error?.code == 1032 -> "Не удалось выполнить авторизацию в приложении “ДТП.Европротокол“, " +
                    "поскольку Ваша учетная запись на портале “Госуслуги” не является подтвержденной. \n\n" +
                    "Для успешной авторизации в приложении необходимо указать подтвержденную учетную запись."
            error?.code == 1031 -> "Ошибка при получении данных от портала “Госуслуги“. " +
                    "Попробуйте повторить авторизацию через “Госуслуги“."
            error?.code == 1006 -> "Портал “Госуслуги“ временно недоступнен. " +
                    "Попробуйте выполнить авторизацию позже."
            else -> when  {
                // Any other error, or a status code other than 1, returns the server's message if
                // it is not empty, else a generic message.
                response.errors.isNotEmpty() || response.statusCode != 1 -> {
                    response.statusMessage?.takeIf { it.isNotEmpty() }
                        ?: run {
                            "Сервер недоступен, не отвечает или отвечает с ошибкой. " +
                            "Проверьте свое интернет подключение и попробуйте снова."
                        }
                }
                else -> null
            }
        }

        // The user, the license and the message are never returned together: the result carries
        // either the message or the data.
        return if (statusMessage != null) {
            Triple(null, null, statusMessage)
        } else {
            user = User("", response.userId ?: "")
            // The user is updated if a row with this id exists, and inserted otherwise.
            val dbUser = db.userDao().getUserAsync(user.userId)
            dbUser
                ?.run {
                    db.userDao().updateAsync(user)
                }
                ?: db.userDao().insertAsync(user)

            // Sets the license's owner to this user before it is stored.
            response.drivingLicense?.userId = response.userId

            response
                .drivingLicense
                ?.run {

                    // Removes only the first stored license for this user, then inserts the new
                    // one.
                    val dbDrivingLicense = db.drivingLicenseDao().getAllAsync()
                        .firstOrNull { it.userId == user.userId }
                    dbDrivingLicense
                        ?.run {
                            db.drivingLicenseDao().deleteAsync(dbDrivingLicense)
                        }
                    db.drivingLicenseDao().insertAsync(this)
                }
            drivingLicense = response.drivingLicense

            Triple(user, drivingLicense, null)
        }
    }
}
