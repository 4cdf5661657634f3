// Stand-in (stubs/host) for the phone that hosts the app. Robolectric plays the phone; this class
// does the host's part and nothing more: it keeps the stack of the app's screens (starting the
// activities and services that the app asks for, handing results back), answers what the phone
// itself would answer (camera, QR scanner, store and browser, permissions, location, fingerprint,
// Google sign-in, the pages that a WebView opens), passes on the user's taps and typing, and shows
// the screen as text and as a PNG.
package com.ru.autoins.stubs.host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.accounts.Account
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.fingerprint.FingerprintManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes
import com.ru.autoins.MainActivity
import com.ru.autoins.app.RsaApplication
import com.ru.autoins.stubs.server.StubServer
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class Phone(private val out: PrintStream = System.out, private val screensDir: File? = null) {

    val app: Application = RuntimeEnvironment.getApplication()

    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Screen?)

    private class Page(val requested: String, var url: String, var html: String)

    private val stack = mutableListOf<Screen>()
    private val services = mutableListOf<ServiceController<out Service>>()
    private val lastStartIds = mutableMapOf<ServiceController<out Service>, Int>()
    private val pages = mutableMapOf<WebView, Page>()
    private var external: ShadowActivity.IntentForResult? = null
    private var externalOwner: Activity? = null
    private var permissionRequest: ShadowActivity.PermissionsRequest? = null
    private var answeredPermissionRequest: ShadowActivity.PermissionsRequest? = null
    private var toastCount = 0
    private var shots = 0

    /** The screen in front, or null once the app has closed. */
    val top: Activity? get() = stack.lastOrNull()?.controller?.get()

    /** What the phone asks for now (camera, scanner, store...), if anything. */
    val pendingIntent: Intent? get() = external?.intent

    init {
        // A phone presents itself as an emulator build unless told otherwise (see device()).
        ShadowBuild.setFingerprint("generic/sdk_gphone64/generic:15/AP3A/1:userdebug/dev-keys")
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Android installs the providers of the app's manifest before the app runs; Robolectric
        // skips them while the app's process name is unset (SDK 28+). Picasso finds its context
        // through its provider, so the phone installs that one.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        // As on a phone, the shared folders (Download...) lie in its external storage; Robolectric
        // keeps them apart.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The app's process id, as the phone's logcat shows it (see logcat()).
        org.robolectric.shadows.ShadowProcess.setPid(PID)
        ShadowLog.setTimeSupplier { logTime() }
        // The phone reaches no internet: the map's tile downloads (osmdroid) go to the server
        // stand-in as their proxy, which opens no tunnel, so they fail at once and the map shows
        // its empty grid.
        org.osmdroid.config.Configuration.getInstance().httpProxy =
            java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress("127.0.0.1", URL(StubServer.start().baseUrl).port))
    }

    // The phone before the app starts

    /**
     * rooted: a real (not emulator) build with a root manager installed; tablet: a large screen;
     * nostore: no app store, so market links fail; nolocation: location turned off; fingerprint: a
     * sensor with an enrolled finger.
     */
    fun device(option: String) {
        when (option) {
            "emulator" -> Unit
            "rooted" -> {
                ShadowBuild.setFingerprint("acme/phone/phone:15/AP3A/1:user/release-keys")
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = "com.topjohnwu.magisk"
                    applicationInfo = ApplicationInfo().apply { packageName = "com.topjohnwu.magisk" }
                })
            }
            "tablet" -> RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi")
            "nostore" -> {
                shadowOf(app).checkActivities(true)
                val browser = android.content.pm.ResolveInfo().apply {
                    activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.browser"; name = "Browser" }
                }
                // A browser takes any web page (a ResolveInfo for one intent matches only that URL).
                val browserActivity = android.content.ComponentName("org.browser", "Browser")
                shadowOf(app.packageManager).addActivityIfNotPresent(browserActivity)
                shadowOf(app.packageManager).addIntentFilterForActivity(browserActivity, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
                })
                shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), browser)
            }
            "nolocation" -> shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
            "fingerprint" -> {
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
                Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
                    setIsHardwareDetected(true)
                    setDefaultFingerprints(1)
                }
            }
            else -> throw IllegalArgumentException("unknown device option: $option")
        }
    }

    /**
     * A value the app stored before, in its preferences file AppPreferences (written through the
     * app's own AppPreferences.store, which it opens once and keeps from one test to the next).
     */
    fun pref(key: String, value: Any) {
        val editor = com.ru.autoins.utility.AppPreferences.store.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    /** A row the app stored before, written into its database; {pictures} stands for the app's photo folder. */
    fun sql(statement: String) {
        val thread = Thread { RsaApplication.db.openHelper.writableDatabase.execSQL(statement.replace("{pictures}", pictures.path)) }
        thread.start()
        thread.join()
    }

    private val pictures: File get() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    /** A photo the app took before (the camera's JPEG), in its photo folder. */
    fun photo(name: String) = File(pictures, name).outputStream().use { jpeg(it) }

    fun photos(): List<File> = pictures.listFiles()!!.sortedBy { it.name }

    /**
     * The same user's new phone: the app's screens close and its data goes (database rows,
     * preferences, photo files, the Google account it signed in with); the servers keep theirs.
     */
    fun wipe() {
        stack.reversed().forEach { it.controller.pause().stop().destroy() }
        stack.clear()
        external = null
        externalOwner = null
        Thread { RsaApplication.db.clearAllTables() }.apply { start() }.join()
        sql("DELETE FROM sqlite_sequence")
        com.ru.autoins.utility.AppPreferences.store.edit().clear().commit()
        app.getExternalFilesDir(null)!!.listFiles()!!.forEach { it.deleteRecursively() }
        ShadowGoogleSignIn.reset()
        com.ru.autoins.repository.AccidentRepository.activeAccident = null
    }

    /** The user taps the app's icon. */
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        stack += Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup(), intent, -1, null)
        settle()
    }

    // The user

    fun find(idName: String, index: Int = 1): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        require(id != 0) { "no view id named $idName" }
        return roots().flatMap { views(it) }.filter { it.id == id && it.isShown }.getOrNull(index - 1)
            ?: throw IllegalStateException("no visible view $idName${if (index > 1) " #$index" else ""} on the screen")
    }

    fun tap(idName: String, index: Int = 1) {
        val view = find(idName, index)
        // Unlike a phone, where a tap on a disabled view does nothing, this throws.
        if (!view.isEnabled) throw IllegalStateException("$idName is disabled")
        val row = view.parent as? AdapterView<*>
        if (row != null && row !is Spinner) row.performItemClick(view, row.getPositionForView(view), 0) else view.performClick()
        settle()
    }

    /** Taps the view that shows this text (or its nearest tappable parent). */
    fun tapText(text: String) {
        val label = roots().flatMap { views(it) }.filterIsInstance<TextView>()
            .firstOrNull { it.isShown && it.text.toString().trim() == text }
            ?: roots().flatMap { views(it) }.filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.contains(text) }
            ?: throw IllegalStateException("no visible text \"$text\" on the screen")
        var view: View = label
        while (true) {
            val parent = view.parent
            if (parent is AdapterView<*> && parent !is Spinner) {
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                break
            }
            if (view.isClickable || parent !is View) {
                view.performClick()
                break
            }
            view = parent
        }
        settle()
    }

    /** Taps a point inside a view, given as fractions of its width and height. */
    fun tapAt(idName: String, x: Float, y: Float) {
        val view = find(idName)
        touch(view, x * view.width, y * view.height, x * view.width, y * view.height)
        settle()
    }

    /** Swipes the row at this position of a list to the left. */
    fun swipe(idName: String, position: Int) {
        val list = find(idName) as RecyclerView
        val row = list.findViewHolderForAdapterPosition(position)?.itemView
            ?: throw IllegalStateException("no row $position in $idName")
        val y = row.top + row.height / 2f
        touch(list, row.right - 10f, y, row.left + 10f, y)
        settle(1500)
    }

    /** Drags a finger across a view (a map...), between points given as fractions of its size. */
    fun drag(idName: String, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val view = find(idName)
        touch(view, fromX * view.width, fromY * view.height, toX * view.width, toY * view.height)
        settle()
    }

    /** A long press on a view. */
    fun hold(idName: String, index: Int = 1) {
        find(idName, index).performLongClick()
        settle()
    }

    fun type(idName: String, text: String, index: Int = 1) {
        val field = find(idName, index) as EditText
        field.requestFocus()
        field.setText(text)
        settle()
    }

    /** Picks an item of a drop-down list by its text. */
    fun select(idName: String, item: String, index: Int = 1) {
        val spinner = find(idName, index) as Spinner
        val position = (0 until spinner.adapter.count).firstOrNull { spinner.adapter.getItem(it).toString() == item }
            ?: throw IllegalStateException("$idName has no item \"$item\"")
        // Not setSelection(position): Robolectric's shadow of it tells the listener twice.
        spinner.setSelection(position, false)
        settle()
    }

    fun back() {
        val dialog = dialogs().lastOrNull()
        when {
            external != null -> answer(Activity.RESULT_CANCELED, null)
            dialog != null -> dialog.onBackPressed()
            else -> top?.onBackPressed()
        }
        settle()
    }

    /** The phone is turned: the screen in front is made anew from its saved state, as Android does. */
    fun rotate() {
        // Only the screen in front is made anew. On Android the screens behind are made anew too,
        // when they come back to the front.
        stack.last().controller.recreate()
        settle()
    }

    /** Presses a button of the dialog in front: positive, negative or neutral. */
    fun dialog(button: String) {
        val dialog = dialogs().lastOrNull() ?: throw IllegalStateException("no dialog on the screen")
        val which = when (button) {
            "positive" -> android.content.DialogInterface.BUTTON_POSITIVE
            "negative" -> android.content.DialogInterface.BUTTON_NEGATIVE
            else -> android.content.DialogInterface.BUTTON_NEUTRAL
        }
        val view = (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which)
            ?: (dialog as? android.app.AlertDialog)?.getButton(which)
            ?: throw IllegalStateException("the dialog has no $button button")
        view.performClick()
        settle()
    }

    // What the phone answers

    /** The camera app takes a picture (a JPEG made here) into the file the app gave it. */
    fun camera(take: Boolean = true) {
        val intent = externalOf { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        if (!take) return answer(Activity.RESULT_CANCELED, null)
        val uri: Uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(uri)!!.use { jpeg(it) }
        answer(Activity.RESULT_OK, null)
    }

    private fun jpeg(out: java.io.OutputStream) {
        val bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(90, 120, 160))
            drawCircle(800f, 600f, 300f, Paint().apply { color = Color.rgb(230, 200, 60) })
            drawText("photo ${++shots}", 100f, 200f, Paint().apply { color = Color.WHITE; textSize = 120f })
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }

    /** The QR scanner reads this text. */
    fun scan(text: String?) {
        externalOf { it.action == "com.google.zxing.client.android.SCAN" }
        if (text == null) answer(Activity.RESULT_CANCELED, null)
        else answer(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
    }

    /**
     * Google sign-in (Play services' screens): the user signs in with his Google account and grants
     * (or refuses) the Drive access that the app asked for.
     */
    fun google(grant: Boolean) {
        externalOf { isPlayServices(it) }
        if (!grant) return answer(Activity.RESULT_CANCELED, null)
        ShadowGoogleSignIn.account = GoogleSignInAccount.fromAccount(Account(GOOGLE_ACCOUNT, "com.google"))
        ShadowGoogleSignIn.granted = setOf(Scope(DriveScopes.DRIVE_APPDATA))
        answer(Activity.RESULT_OK, Intent())
    }

    private fun isPlayServices(intent: Intent) =
        intent.component?.className?.startsWith("com.google.android.gms.") == true || intent.`package` == "com.google.android.gms"

    /** Closes whatever other app the phone opened (store, browser, share sheet). */
    fun leave() {
        externalOf { true }
        answer(Activity.RESULT_CANCELED, null)
    }

    /** The phone's permission dialog: allow or deny what the app asked. */
    fun permissions(allow: Boolean) {
        val request = permissionRequest ?: throw IllegalStateException("the app asked for no permission")
        // Unlike the system dialog, which asks for each permission group on its own, one answer
        // here allows or denies every permission of the request.
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions) else shadowOf(app).denyPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        answeredPermissionRequest = request
        permissionRequest = null
        if (external?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) external = null
        // Answered as the system's permission screen answers, through the activity, which then takes
        // the next request (called straight, onRequestPermissionsResult leaves it refusing any more).
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.javaPrimitiveType, Intent::class.java)
            .apply { isAccessible = true }.invoke(top, request.requestCode, answer)
        settle()
    }

    /** Permissions the user gave the app earlier, in the phone's settings. */
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun location(latitude: Double, longitude: Double) {
        val locationManager = app.getSystemService(LocationManager::class.java)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        settle()
    }

    fun fingerprint(recognised: Boolean) {
        val manager = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        if (recognised) manager.authenticationSucceeds() else manager.authenticationFails()
        settle()
    }

    /** The user follows the link with this text on the page that a WebView shows. */
    fun web(linkText: String) {
        val webView = roots().flatMap { views(it) }.filterIsInstance<WebView>().firstOrNull { it.isShown }
            ?: throw IllegalStateException("no web page on the screen")
        val page = pages[webView] ?: throw IllegalStateException("the web page has not loaded")
        val href = Regex("""<a\s[^>]*href="([^"]*)"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL).findAll(page.html)
            .firstOrNull { text(it.groupValues[2]).contains(linkText) }?.groupValues?.get(1)
            ?: throw IllegalStateException("no link \"$linkText\" on the page")
        navigate(webView, URL(URL(page.url), href.replace("&amp;", "&")).toString())
        settle()
    }

    /** Lets time pass: background work, network calls and retries go on. */
    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) step()
        settle()
    }

    // The screen

    /** The visible text of the screen in front, its dialogs and what the phone asks. */
    fun screenText(): String {
        val sb = StringBuilder()
        val activity = top ?: return "(the app is closed)"
        sb.append("[${activity.javaClass.simpleName}]\n")
        write(activity.window.decorView, sb)
        dialogs().forEach { sb.append("[dialog]\n"); write(it.window!!.decorView, sb) }
        external?.let { sb.append("[phone] ${describe(it.intent)}\n") }
        permissionRequest?.let { sb.append("[phone] the app asks for ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}: allow or deny\n") }
        return sb.toString()
    }

    /** Prints the screen and writes its picture. */
    fun show(label: String): File? {
        val count = ShadowToast.shownToastCount()
        if (count > toastCount) out.println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        toastCount = count
        out.print(screenText())
        val file = screensDir?.let { File(it, "%02d-%s.png".format(++shotIndex, label.replace(Regex("[^A-Za-z0-9а-яА-Я_-]+"), "_").take(40))) }
        if (file != null && top != null) {
            picture().let { bitmap -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            out.println("picture: ${file.path}")
        }
        return file
    }

    private var shotIndex = 0

    fun picture(): Bitmap {
        val decor = top!!.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        // A WebView draws nothing here: the page's text stands in for it.
        views(decor).filterIsInstance<WebView>().filter { it.isShown }.forEach { webView ->
            val page = pages[webView] ?: return@forEach
            // Robolectric gives a WebView no size: it takes the room down to the next view below.
            val parent = webView.parent as ViewGroup
            val below = (parent.indexOfChild(webView) + 1 until parent.childCount).map { parent.getChildAt(it) }.firstOrNull { it.isShown }
            val at = IntArray(2).also { parent.getLocationInWindow(it) }
            at[1] += webView.top
            val width = parent.width
            val height = (below?.top ?: parent.height) - webView.top
            val paint = Paint().apply { color = Color.BLACK; textSize = 14f * webView.resources.displayMetrics.density; isAntiAlias = true }
            canvas.save()
            canvas.clipRect(at[0], at[1], at[0] + width, at[1] + height)
            var y = at[1] + paint.textSize * 1.5f
            for (line in text(page.html).lines().filter { it.isNotBlank() }) {
                var rest = line
                while (rest.isNotEmpty()) {
                    val count = paint.breakText(rest, true, width - 2 * paint.textSize, null).coerceAtLeast(1)
                    canvas.drawText(rest, 0, count, at[0] + paint.textSize, y, paint)
                    rest = rest.substring(count)
                    y += paint.textSize * 1.4f
                }
            }
            canvas.restore()
        }
        dialogs().forEach { dialog ->
            val view = dialog.window!!.decorView
            canvas.drawColor(Color.argb(110, 0, 0, 0))
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    // The host's own work

    /** Runs the phone until the screen has been still for a moment. */
    fun settle(minMillis: Long = 400) {
        val start = System.currentTimeMillis()
        var lastChange = start
        var last = ""
        while (true) {
            step()
            val now = System.currentTimeMillis()
            val snapshot = screenText() + services.size
            if (snapshot != last) {
                last = snapshot
                lastChange = now
            }
            if (now - lastChange >= 600 && now - start >= minMillis) break
            if (now - start > 30_000) break
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        startServices()
        startActivities()
        finishActivities()
        stopServices()
        loadPages()
        val request = top?.let { shadowOf(it).lastRequestedPermission }
        if (request != null && request !== answeredPermissionRequest && request !== permissionRequest) permissionRequest = request
        Thread.sleep(20)
    }

    /** As Android does, a service that runs already gets the new start, with the next start id. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = services.firstOrNull { it.get().javaClass.name == intent.component!!.className }
            if (running != null) {
                lastStartIds[running] = lastStartIds.getValue(running) + 1
                running.withIntent(intent).startCommand(0, lastStartIds.getValue(running))
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1).also { lastStartIds[it] = 1 }
        }
    }

    /** A service stops itself with stopSelf(), or with stopSelf(startId) of its latest start. */
    private fun stopServices() {
        services.filter { shadowOf(it.get()).isStoppedBySelf && shadowOf(it.get()).stopSelfId in setOf(0, lastStartIds[it]) }.forEach {
            it.destroy()
            services.remove(it)
            lastStartIds.remove(it)
        }
    }

    private fun isAppScreen(intent: Intent): Boolean {
        val className = intent.component?.className ?: return false
        if (intent.component?.packageName != app.packageName || intent.action == "com.google.zxing.client.android.SCAN" || isPlayServices(intent)) return false
        return runCatching { Activity::class.java.isAssignableFrom(Class.forName(className)) }.getOrDefault(false)
    }

    private fun startActivities() {
        // Robolectric hands them back most recent first; the screen in front started them all.
        val requests = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList().asReversed()
        if (requests.isEmpty()) return
        logcat()
        val caller = stack.lastOrNull()
        for (started in requests) {
            if (!isAppScreen(started.intent)) {
                external = started
                externalOwner = caller?.controller?.get()
                continue
            }
            stack.lastOrNull()?.controller?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(started.intent.component!!.className) as Class<Activity>
            // Every app screen started is pushed as a new one. Unlike Android, intent flags and
            // launch modes, such as clearing the top or single top, are not applied.
            stack += Screen(Robolectric.buildActivity(type, started.intent).setup(), started.intent, started.requestCode, caller)
        }
    }

    private fun finishActivities() {
        while (true) {
            val index = stack.indexOfLast { it.controller.get().isFinishing }
            if (index < 0) return
            val screen = stack.removeAt(index)
            val finished = screen.controller.get()
            val wasTop = index == stack.size
            // Unlike Android, where the finished screen is stopped and destroyed after the one
            // below has resumed, here it is destroyed before the caller gets its result and
            // resumes.
            screen.controller.pause().stop().destroy()
            pages.keys.removeAll { it.context == finished }
            // The result goes to the screen that asked for it, wherever it stands in the stack.
            val below = stack.lastOrNull()?.takeIf { wasTop }
            below?.controller?.restart()
            if (screen.caller in stack && screen.requestCode >= 0) {
                shadowOf(screen.caller!!.controller.get()).receiveResult(screen.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
            }
            below?.controller?.resume()
        }
    }

    private fun logTime() = java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(java.util.Date())

    /** When the phone started: the time of the lines logged before it kept times. */
    private val bootTime = logTime()

    /**
     * The phone's logcat: the app's log lines so far (Robolectric's ShadowLog), in threadtime
     * format, written to the file that the logcat command of stubs/host/bin prints (PHONE_LOGCAT).
     */
    private fun logcat() {
        val file = System.getenv("PHONE_LOGCAT")?.let { File(it) } ?: return
        file.parentFile?.mkdirs()
        file.printWriter().use { out ->
            ShadowLog.getLogs().forEach { item ->
                val level = "??VDIWEA".getOrElse(item.type) { '?' }
                val lines = (item.msg ?: "").lines() + (item.throwable?.stackTraceToString()?.trimEnd()?.lines() ?: emptyList())
                lines.forEach { out.println("%s %5d %5d %c %-8s: %s".format(item.timeString ?: bootTime, PID, PID, level, item.tag, it)) }
            }
        }
    }

    private fun externalOf(matches: (Intent) -> Boolean): Intent {
        val intent = external?.intent ?: throw IllegalStateException("the app asked the phone for nothing")
        if (!matches(intent)) throw IllegalStateException("the app asked for something else: ${describe(intent)}")
        return intent
    }

    private fun answer(resultCode: Int, data: Intent?) {
        val request = external!!
        val owner = externalOwner
        external = null
        externalOwner = null
        // Unlike Android, which hands the result to the screen made anew after a turn, the result
        // goes only to the instance that asked and is dropped once that one is destroyed.
        if (owner != null && request.requestCode >= 0 && !owner.isDestroyed) shadowOf(owner).receiveResult(request.intent, resultCode, data)
        settle()
    }

    private fun describe(intent: Intent): String = when {
        intent.action == MediaStore.ACTION_IMAGE_CAPTURE -> "the camera is open: camera (take a photo) or back"
        intent.action == "com.google.zxing.client.android.SCAN" -> "the QR scanner is open: scan <text> or back"
        isPlayServices(intent) -> "Google asks for access to Drive: google grant or google refuse"
        intent.action == Intent.ACTION_VIEW -> "opened ${intent.data}: leave to come back"
        intent.action == Intent.ACTION_CHOOSER -> "share: ${(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { shared -> shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) }}: leave to come back"
        else -> "opened $intent: leave to come back"
    }

    private fun touch(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        val steps = if (fromX == toX && fromY == toY) 0 else 10
        for (i in 1..steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0))
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(top?.window?.decorView) + dialogs().reversed().map { it.window!!.decorView }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun idName(view: View): String? =
        if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null

    private fun write(view: View, sb: StringBuilder) {
        if (!view.isShown) return
        val id = idName(view)?.let { "[$it] " } ?: ""
        when (view) {
            is WebView -> {
                sb.append("$id(web page ${pages[view]?.url ?: "loading"})\n")
                pages[view]?.let { page -> text(page.html).lines().filter { it.isNotBlank() }.forEach { sb.append("  ${it.trim()}\n") } }
            }
            is EditText -> sb.append("$id<${view.text.ifEmpty { view.hint ?: "" }}>\n")
            is TextView -> {
                val state = if (view is Checkable) (if (view.isChecked) " (on)" else " (off)") else ""
                val disabled = if (!view.isEnabled) " (disabled)" else ""
                if (view.text.isNotBlank() || id.isNotEmpty()) sb.append("$id${view.text}$state$disabled\n")
            }
            is ImageView -> if (id.isNotEmpty() && view.isClickable) sb.append("$id(image)\n")
            is ViewGroup -> {
                if (id.isNotEmpty() && view.isClickable) sb.append("$id(tappable)\n")
                (0 until view.childCount).forEach { write(view.getChildAt(it), sb) }
            }
            else -> if (id.isNotEmpty() && view.isClickable) sb.append("$id(tappable)\n")
        }
    }

    // Web pages

    private fun loadPages() {
        roots().flatMap { views(it) }.filterIsInstance<WebView>().forEach { webView ->
            val requested = shadowOf(webView).lastLoadedUrl ?: return@forEach
            if (pages[webView]?.requested == requested) return@forEach
            pages[webView] = Page(requested, requested, "")
            navigate(webView, requested)
        }
    }

    private fun navigate(webView: WebView, address: String) {
        var url = address
        repeat(10) {
            if (url.startsWith("file:///android_asset/")) {
                showPage(webView, url, app.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText())
                return
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            if (code in 300..399) {
                val next = URL(URL(url), connection.getHeaderField("Location")).toString()
                connection.disconnect()
                val client = shadowOf(webView).webViewClient
                if (client != null && client.shouldOverrideUrlLoading(webView, Redirect(Uri.parse(next)))) return
                url = next
            } else {
                val html = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: ""
                showPage(webView, url, html)
                return
            }
        }
    }

    private fun showPage(webView: WebView, url: String, html: String) {
        val page = pages[webView] ?: Page(url, url, "").also { pages[webView] = it }
        page.url = url
        page.html = html
        shadowOf(webView).webViewClient?.onPageFinished(webView, url)
    }

    private class Redirect(private val uri: Uri) : WebResourceRequest {
        override fun getUrl(): Uri = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    companion object {
        const val PID = 12873

        /** The Google account that the phone's owner signs in with. */
        const val GOOGLE_ACCOUNT = "owner@gmail.com"

        /** The readable text of an HTML page, a line per block, links marked with ->. */
        fun text(html: String): String = html
            .replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), "")
            .replace(Regex("(?i)<a\\s[^>]*>"), "-> ")
            .replace(Regex("(?i)<(br|/p|/h[1-6]|/li|/div|/tr|/title)[^>]*>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ").replace("&laquo;", "«").replace("&raquo;", "»").replace("&amp;", "&")
            .lines().joinToString("\n") { it.trim() }
    }
}
