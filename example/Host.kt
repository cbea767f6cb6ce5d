/*
 * Plays a script against FlutterHost. Each non-blank line that isn't a # comment is echoed,
 * dispatched by its first word, and its outcome printed. printEvents runs on every looper turn
 * through onStep and prints only what is new since its previous run, using two counters and the
 * previous list of notification texts. Arguments are parsed from JSON into Maps, Lists and plain
 * values before they reach a plug-in, and show writes replies with byte arrays as a size plus
 * their text when that text is readable. The session ends by detaching the plug-ins.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: plays the calls file named by -Dcalls, one line at a time, and prints each reply, each message that
 * a plug-in sent to Dart, each toast, started activity and notification. Lines:
 * `call CHANNEL METHOD [JSON arguments]`, `view VIEWTYPE [JSON creation params]`, `wait MS`, `# comment`.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    private val host = FlutterHost()
    /**
     * The toast count already reported. printEvents compares counts rather than texts, so a
     * repeated identical toast still prints.
     */
    private var toasts = 0
    /**
     * How many entries of host.received have already been printed.
     */
    private var sent = 0
    /**
     * Notification texts seen at the previous check. A notification whose text changes prints
     * again as a new line.
     */
    private var notifications = emptyList<String>()

    @Test
    fun play() {
        // onStep is installed before any line is played, so the first call's events are printed
        // too.
        host.onStep = ::printEvents
        // Without -Dcalls the property is null and File's constructor throws, so the test fails
        // before any line is played.
        File(System.getProperty("calls")).forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            println("> $line")
            // As the engine does, an exception in a handler ends that call, not the session.
            try {
                play(line)
            } catch (e: Exception) {
                println("  exception: $e")
            }
        }
        host.detach()
    }

    private fun play(line: String) {
        // The split stops at four pieces, so JSON arguments that hold spaces stay whole as the
        // fourth piece. For example, call ch m {"a": 1} gives [call, ch, m, {"a": 1}]. A line with
        // too few words throws on words[1] or words[2], and play prints that as an exception.
        val words = line.split(Regex("\\s+"), 4)
        when (words[0]) {
            "call" -> when (val reply = host.call(words[1], words[2], parse(words.getOrNull(3)))) {
                FlutterHost.Reply.NOT_IMPLEMENTED -> println("  reply: notImplemented")
                FlutterHost.Reply.NO_REPLY -> println("  no reply")
                else -> println("  reply: ${show(reply)}")
            }
            "view" -> {
                // A view line has only two fixed words, so it is split again with limit 3 to keep
                // everything after the view type as the JSON. The four-piece split would cut that
                // JSON at its first space.
                val params = parse(line.split(Regex("\\s+"), 3).getOrNull(2))
                val view = host.createView(words[1], params)
                println("  view: ${view.javaClass.simpleName} showing a ${view.view.javaClass.simpleName}")
            }
            "wait" -> host.runFor(words[1].toLong())
            else -> println("  unknown line")
        }
    }

    private fun printEvents() {
        // drop(sent) skips the entries already printed in earlier runs.
        host.received.drop(sent).forEach { (channel, call) ->
            println("  to Dart on $channel: ${call.method} ${show(call.arguments)}")
        }
        sent = host.received.size
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val app = shadowOf(host.context)
        // nextStartedActivity removes each started intent and gives null when none is left, which
        // ends the sequence, so each activity prints once.
        generateSequence { app.nextStartedActivity }.forEach {
            // trimEnd removes the trailing spaces left when data or type is null.
            println("  activity: ${it.action} ${it.data ?: ""} ${it.type ?: ""}".trimEnd())
        }
        val now = shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        (now - notifications.toSet()).forEach { println("  notification: $it") }
        notifications = now
    }

    /** JSON as Flutter's codec hands it over: objects become Maps, numbers keep their kind. */
    private fun parse(json: String?): Any? = json?.let { toDart(JSONTokener(it).nextValue()) }

    /**
     * Converts nested objects and arrays recursively, and JSONObject.NULL becomes Kotlin null at
     * any depth. Other values pass through as the tokenizer produced them, for example 2 as Int
     * and 0.5 as Double.
     */
    private fun toDart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toDart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> {
            val text = String(value, Charsets.UTF_8)
            // Bytes count as text only if UTF-8 decoding needed no replacement character and no
            // control character other than whitespace appears. For example, the body "ok" prints
            // as 2 bytes "ok".
            val printable = '\uFFFD' !in text && text.none { it.isISOControl() && !it.isWhitespace() }
            "${value.size} bytes" + if (printable) " \"$text\"" else ""
        }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is String -> "\"$value\""
        else -> value.toString()
    }
}
