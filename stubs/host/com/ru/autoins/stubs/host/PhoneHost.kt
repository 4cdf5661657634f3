// Stand-in (stubs/host) for the phone's owner: the README's start command runs this class, which
// starts the server stand-in, points the app's settings at it, and plays the actions of a file on
// the Phone, one per line, printing the screen after each. Actions:
//   device emulator|rooted|tablet|nostore|nolocation|fingerprint   (before launch)
//   pref <key> bool|int|long|string <value>    (before launch; a long may be now or now-<days>d)
//   sql <statement>                            (before launch: a row in the app's database; {pictures}: its photo folder)
//   photo <file name>                          (before launch: a photo the app took, in its photo folder)
//   grant <permission>                         (before launch, e.g. android.permission.ACCESS_FINE_LOCATION)
//   launch
//   tap <id>[#n] | text <shown text> | type <id>[#n] <text> | select <id>[#n] <item> | swipe <list id> <row>
//   at <id> <x> <y>    (tap inside a view, as fractions of its size) | hold <id>[#n]  (long press)
//   drag <id> <x1> <y1> <x2> <y2>    (move a finger across a view, e.g. the map, in fractions of its size)
//   hidden <id>        (the click of a row that the code hides on purpose, as if it were shown)
//   back | rotate | dialog positive|negative|neutral | wait <seconds>
//   camera [cancel] | scan <text>|cancel | web <link text> | location <lat> <lon>
//   fingerprint ok|fail | allow | deny | google grant|refuse | leave
//   show            (print the screen again)
//   drive           (print the files that the Drive stand-in holds, and those in the app's photo folder)
//   wipe            (the same user's new phone: the app closed, its data gone; the servers keep theirs)
package com.ru.autoins.stubs.host

import com.ru.autoins.stubs.server.StubServer
import com.ru.autoins.stubs.server.applySettings
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class PhoneHost {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start().applySettings()
        }
    }

    @Test
    fun run() {
        val actions = File(System.getProperty("actions") ?: error("give the actions file: -Dactions=<file>"))
        val screens = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
        val phone = Phone(System.out, screens)
        var n = 0
        for (raw in actions.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            val rest = line.substringAfter(' ', "").trim()
            println("\n== ${++n} $line")
            try {
                perform(phone, words, rest)
            } catch (e: Exception) {
                println("!! ${e.message ?: e}")
            }
            if (words[0] !in setOf("device", "pref", "sql", "grant", "photo", "drive", "wipe")) phone.show("$n-${words[0]}")
            if (phone.top == null && words[0] != "device" && n > 1 && words[0] !in setOf("pref", "sql", "grant", "photo", "drive", "wipe")) {
                println("\nThe app has closed.")
                break
            }
        }
    }

    private fun perform(phone: Phone, words: List<String>, rest: String) {
        fun id() = words[1].substringBefore('#')
        fun index() = words[1].substringAfter('#', "1").toInt()
        when (words[0]) {
            "device" -> phone.device(words[1])
            "pref" -> phone.pref(words[1], value(words[2], words.drop(3).joinToString(" ")))
            "sql" -> phone.sql(rest)
            "grant" -> phone.grant(words[1])
            "launch" -> phone.launch()
            "tap" -> phone.tap(id(), index())
            "text" -> phone.tapText(rest)
            "type" -> phone.type(id(), words.drop(2).joinToString(" "), index())
            "select" -> phone.select(id(), words.drop(2).joinToString(" "), index())
            "swipe" -> phone.swipe(words[1], words[2].toInt())
            "hold" -> phone.hold(id(), index())
            "drag" -> phone.drag(words[1], words[2].toFloat(), words[3].toFloat(), words[4].toFloat(), words[5].toFloat())
            "at" -> phone.tapAt(words[1], words[2].toFloat(), words[3].toFloat())
            "hidden" -> {
                val id = phone.app.resources.getIdentifier(words[1], "id", phone.app.packageName)
                (phone.top?.findViewById<android.view.View>(id) ?: throw IllegalStateException("no view ${words[1]}")).performClick()
                phone.settle()
            }
            "back" -> phone.back()
            "rotate" -> phone.rotate()
            "dialog" -> phone.dialog(words[1])
            "wait" -> phone.wait(words[1].toDouble())
            "camera" -> phone.camera(words.getOrNull(1) != "cancel")
            "scan" -> phone.scan(if (rest == "cancel") null else rest)
            "web" -> phone.web(rest)
            "location" -> phone.location(words[1].toDouble(), words[2].toDouble())
            "fingerprint" -> phone.fingerprint(words[1] == "ok")
            "allow" -> phone.permissions(true)
            "deny" -> phone.permissions(false)
            "google" -> phone.google(words[1] == "grant")
            "leave" -> phone.leave()
            "show" -> Unit
            "photo" -> phone.photo(words[1])
            "wipe" -> phone.wipe()
            "drive" -> StubServer.start().driveFiles.sortedBy { it.name }.forEach { file ->
                println("[drive] ${file.space}/${file.name} ${file.mimeType} ${file.bytes.size} bytes")
                if (file.mimeType == "application/json") println(String(file.bytes))
            }.also { phone.photos().forEach { println("[phone] ${it.name} ${it.length()} bytes") } }
            else -> throw IllegalArgumentException("unknown action ${words[0]}")
        }
    }

    private fun value(type: String, text: String): Any = when (type) {
        "bool" -> text.toBoolean()
        "int" -> text.toInt()
        "long" -> if (text.startsWith("now")) {
            System.currentTimeMillis() - (text.removePrefix("now").removePrefix("-").removeSuffix("d").toLongOrNull() ?: 0L) * 86_400_000L
        } else text.toLong()
        else -> text
    }
}
