package com.ru.autoins

import androidx.core.content.FileProvider
import com.instacart.library.truetime.TrueTime
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.db.RsaDatabase
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.stubs.host.ShadowGoogleAuthUtil
import com.ru.autoins.stubs.server.StubServer
import com.ru.autoins.stubs.server.applySettings
import com.ru.autoins.utility.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the tests that run the app under Robolectric: the server stand-in on loopback, the app's
 * settings pointed at it before the app starts, and a freshly installed app for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTestBase {

    companion object {
        /**
         * Set once for each test class by startServer.
         */
        lateinit var server: StubServer.Running
        /**
         * Lives in the companion, so it outlasts the Application of each test.
         */
        private var firstDb: RsaDatabase? = null

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start()
            server.applySettings()
        }
    }

    /**
     * Robolectric makes a new Application for each test, while the app's Kotlin objects live on from
     * the first test: all are kept on the first test's database, emptied, as after a new install.
     */
    @Before
    fun freshInstall() {
        val db = firstDb ?: RsaApplication.db.also { firstDb = it }
        // set(null, …) writes a static field, so every later test uses the first database.
        RsaApplication::class.java.getDeclaredField("db").apply { isAccessible = true }.set(null, db)
        // Room's clearAllTables refuses to run on the main thread.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // commit writes at once, so the next Application starts with empty preferences.
        AppPreferences.store.edit().clear().commit()
        AccidentRepository.activeAccident = null
        // FileProvider keeps the file roots of the first test's Application; Play services' access is given back.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowGoogleAuthUtil.accessRevoked = false
        // Waits up to 10 s in 20 ms steps; after the deadline the test goes on anyway.
        val deadline = System.currentTimeMillis() + 10_000
        while (!TrueTime.isInitialized() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }
}
