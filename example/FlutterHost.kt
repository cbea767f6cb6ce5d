/*
 * Attaches all three plug-ins to one binding when the host is built. Its messenger appends every
 * call a plug-in sends toward Dart to received. call hands a method call to a channel with a
 * Result that stores the answer, then turns the main looper through runFor until an answer lands
 * or the wait ends. createView builds platform views from the shared registry. runFor runs onStep
 * on every turn, so a caller sees events while a call or wait is still running.
 */
package example

import android.app.Application
import android.os.Looper
import com.aliyun.player.aliyun_player.AliyunPlayerPlugin
import com.example.flutter_kua_food_network.FlutterKuaFoodNetworkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import mivafen.fl_update_apk_pl.FlUpdateApkPlPlugin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Flutter engine's and Dart's part, under Robolectric: attaches the three plug-ins as a Flutter app's
 * plug-in registrant would, calls them as Dart does and keeps what they send back to Dart.
 */
class FlutterHost {
    /**
     * NO_REPLY means no Result method ran within the wait, and NOT_IMPLEMENTED means
     * notImplemented ran. Both are constants of this enum, so no plug-in result can equal them,
     * and call can return them beside real results.
     */
    enum class Reply { NOT_IMPLEMENTED, NO_REPLY }

    /** An error reply, which Dart gets as a PlatformException. */
    data class Error(val code: String, val message: String?)

    val context: Application = RuntimeEnvironment.getApplication()

    /** What the plug-ins sent to Dart: channel name and call. */
    val received = CopyOnWriteArrayList<Pair<String, MethodCall>>()
    /**
     * Calls are appended in arrival order. The list is copy-on-write, so an add from any thread
     * doesn't break a reader that is iterating it.
     */
    private val messenger = BinaryMessenger { channel, call -> received.add(channel to call) }
    private val registry = PlatformViewRegistry()
    /**
     * One binding serves all three plug-ins, so they share the same messenger, registry and
     * application context.
     */
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger, registry)
    private val plugins = listOf(FlUpdateApkPlPlugin(), FlutterKuaFoodNetworkPlugin(), AliyunPlayerPlugin())
    /**
     * View ids start at 0 and only increase: the first view gets 0, the second 1.
     */
    private var nextViewId = 0

    /** Runs after each turn of the main looper while the host waits. */
    var onStep: () -> Unit = {}

    init {
        // Attaching here makes a host live as soon as it exists. JUnit builds a new test instance
        // per test method, so each test gets fresh plug-ins.
        plugins.forEach { it.onAttachedToEngine(binding) }
    }

    fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

    /** Calls [method] on [channel] from the main thread; the reply's value, or a [Reply] when there is none. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 3000): Any? {
        // The value starts as NO_REPLY, so runFor's condition can tell "nothing yet" from a
        // success whose result is null.
        val reply = AtomicReference<Any?>(Reply.NO_REPLY)
        // As the engine does, a reply off the main thread throws and never reaches Dart.
        fun answer(value: Any?) {
            check(Looper.myLooper() == Looper.getMainLooper())
            // A later answer overwrites an earlier one, so if several Result methods run, the last
            // one before the wait ends wins.
            reply.set(value)
        }
        messenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Error(errorCode, errorMessage))
            override fun notImplemented() = answer(Reply.NOT_IMPLEMENTED)
        })
        // With waitMs 0 the looper still gets one turn, so an answer posted to the main looper
        // during the call is still picked up.
        runFor(waitMs) { reply.get() != Reply.NO_REPLY }
        // An answer that comes after the wait still sets reply, but nothing reads it any more.
        return reply.get()
    }

    fun createView(viewType: String, creationParams: Any?): PlatformView {
        val view = registry.getFactory(viewType).create(context, nextViewId++, creationParams)
        // One looper turn lets work that the view posts while it is created, such as
        // AbstractPlayer's prepare step, run before the caller inspects the view.
        runFor(0)
        return view
    }

    /** Lets the main looper and background work run for [ms], or until [done]. */
    fun runFor(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        // onStep runs once before the first turn, so events already queued are reported even when
        // the loop ends at once.
        onStep()
        while (true) {
            // The main looper's clock keeps pace with the real one.
            val now = System.currentTimeMillis()
            // Advancing by the real time since the last turn keeps delayed posts and
            // SystemClock.uptimeMillis in step with wall time. For example, a runFor(50) moves the
            // looper clock about 50 ms over its turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            onStep()
            // done is checked only after a turn, so even ms 0 or an already-true done gives
            // exactly one turn.
            if (done() || System.currentTimeMillis() >= end) return
            // The short sleep gives background threads, such as a download, time to progress
            // between turns without busy spinning.
            Thread.sleep(10)
        }
    }
}
