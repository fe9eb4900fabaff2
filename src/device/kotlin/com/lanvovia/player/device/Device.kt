/*
 * Drives MainActivity under Robolectric the way a device and its user would. start must run first:
 * it clears lifecycle's static view model factory, restores saved preferences, writes the server
 * setting, marks the process foreground and builds the activity into controller, which every later
 * call uses. pump is the heartbeat: each step advances the paused main looper by the real time
 * since the last step, lays out the Compose root and reports what the app asked the system for.
 * tap, type and texts read the Compose semantics tree under the decor view, and save copies
 * preferences back to dataDir for the next start.
 */
package com.lanvovia.player.device

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.player.MainActivity
import com.lanvovia.player.data.SettingsStore
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * The device's part, shared by the launcher and the tests: starts MainActivity as the launcher
 * icon does, runs the main looper in real time, touches, types and takes PNGs of the screen.
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class Device(val server: String? = null, private val dataDir: File? = null) {
    /**
     * The Robolectric application for the current test; preferences, system services and shadows
     * all come from it.
     */
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Screenshot folder from the launch.shots property, default target/device-shots, created as
     * soon as a Device is built.
     */
    private val shots = File(System.getProperty("launch.shots", "target/device-shots")).apply { mkdirs() }
    /**
     * Set only by start and restart; controller.get() is the activity that touches, shots and
     * report act on.
     */
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Real time of the last looper advance; pump idles the looper by the gap since it, so the
     * first pump also covers the time since construction.
     */
    private var clock = System.nanoTime()
    /**
     * How many posted notifications were already printed; report prints only the ones past this
     * count.
     */
    private var seenNotifications = 0
    /**
     * The permission request last printed, compared by identity so one request is printed once
     * rather than on every pump.
     */
    private var seenRequest: Any? = null

    fun start() {
        // A real process starts with no view model factory; Robolectric keeps lifecycle's static
        // one (holding an earlier test's Application) across tests in one JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        restore()
        // The Supabase URL and the API base both get the same server; commit writes synchronously,
        // so the activity built below reads them, and because this follows restore the given
        // server wins over saved preferences.
        server?.let {
            app.getSharedPreferences(SettingsStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SettingsStore.KEY_SUPABASE_URL, it)
                .putString(SettingsStore.KEY_API_BASE, it)
                .commit()
        }
        // The process is marked foreground before the activity exists, so any importance check
        // made while it starts sees foreground.
        setForeground(true)
        // setup drives the new activity through create, start and resume to a visible window.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        say("started ${app.javaClass.simpleName} + MainActivity")
    }

    /** Closes the activity and starts it again, as a user relaunching the app. */
    fun restart() {
        // The old activity is destroyed before a fresh controller replaces it, as on a relaunch in
        // the same process.
        close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Closes the activity for good; its view model stops its loops. */
    fun close() {
        // Lifecycle steps run in their real order; the pump then lets work posted during
        // destruction run.
        controller.pause().stop().destroy()
        pump(50)
    }

    /** Runs the device until [cond] holds, failing after [seconds]. */
    fun waitFor(seconds: Int = 30, what: String = "condition", cond: () -> Boolean) {
        // For the default 30 s, end is now plus 30,000,000,000 ns; the condition is checked before
        // each pump, so one already true returns without advancing the looper.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            // The error lists the labels on screen, to show what was there instead.
            if (System.nanoTime() > end) error("timed out waiting for $what; on screen: ${texts()}")
            pump(50)
        }
    }

    /**
     * Passes when any label contains text as a substring, e.g. "Enviar" matches a label "Enviar
     * mensaje".
     */
    fun waitForText(text: String, seconds: Int = 30) = waitFor(seconds, "\"$text\"") { texts().any { text in it } }

    /** Runs the main looper, advancing its clock by the real time that passed. */
    fun pump(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        // The do-while makes even pump(0) run one step; each step sleeps 10 ms, so pump(50) runs
        // about five.
        do {
            Thread.sleep(10)
            val now = System.nanoTime()
            // Advancing by measured real time makes the app's delays and timers fire when they
            // would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            // The display's frame: Robolectric draws nothing, so the content is laid out here.
            if (::controller.isInitialized) findComposeRoot()?.measureAndLayoutForTest()
            report()
        } while (System.nanoTime() < end)
    }

    /** Prints what the app asked the system for: activities started and notifications posted. */
    private fun report() {
        // nextStartedActivity removes each intent it returns, so the loop drains the queue and
        // prints each start once.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            say("system: start activity ${intent.action ?: intent.component?.className} ${intent.data ?: ""}")
            // A start of MainActivity while it is not resumed is taken as the system bringing the
            // app forward, as for the activity's reorder-to-front intent; if it is already resumed
            // the intent is only printed.
            if (intent.component?.className == MainActivity::class.java.name && !controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                setForeground(true)
                controller.restart().resume()
                say("system: MainActivity brought to the front")
            }
        }
        shadowOf(controller.get()).lastRequestedPermission?.takeIf { it !== seenRequest }?.let {
            seenRequest = it
            say("system: permission request ${it.requestedPermissions.joinToString()}")
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications
        // Notifications past the printed count are shown with their title, text and the activity
        // class their content intent opens, null when there is none.
        posted.drop(seenNotifications).forEach { n ->
            val target = n.contentIntent?.let { shadowOf(it).savedIntent.component?.className }
            say("system: notification \"${n.extras.getString("android.title")}\" / \"${n.extras.getString("android.text")}\" opens $target")
        }
        seenNotifications = posted.size
    }

    private fun findComposeRoot(): RootForTest? {
        // Depth-first over the view tree; the first view implementing RootForTest wins, and null
        // means no Compose content is attached.
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(controller.get().window.decorView)
    }

    private fun composeRoot(): RootForTest = findComposeRoot() ?: error("no Compose content on screen")

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        // Pre-order: each node is listed before its children, so the list follows the tree from
        // the root down.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(composeRoot().semanticsOwner.rootSemanticsNode)
        return out
    }

    /**
     * Joins a node's Text values and its editable text with spaces; a field showing "hola" with no
     * Text gives "hola", a node with neither gives "".
     */
    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /**
     * Blank labels are dropped, so layout-only nodes don't fill the lists printed on errors.
     */
    fun texts() = nodes().map { it.label() }.filter { it.isNotBlank() }

    /** The shortest label holding [text]; "text #N" takes the Nth of the labels equal to text. */
    private fun find(text: String): SemanticsNode {
        // "Enviar #2" splits into "Enviar" and 2 and picks the second node whose label is exactly
        // "Enviar"; "#0" or a count past the matches gives null and the error below.
        val nth = Regex("""(.*) #(\d+)$""").find(text)
        // Without a suffix the shortest label containing text wins, the first in tree order on a
        // tie, so "Enviar" prefers a button over a longer sentence holding the word.
        val node = if (nth == null) nodes().filter { it.label().contains(text) }.minByOrNull { it.label().length }
        else nodes().filter { it.label() == nth.groupValues[1] }.getOrNull(nth.groupValues[2].toInt() - 1)
        return node ?: error("no text \"$text\" on screen: ${texts()}")
    }

    /** Swipes the content until the text is on screen, then taps its centre. */
    fun tap(text: String) {
        val decor = controller.get().window.decorView
        // The node is looked up again on each try because swiping moves it; after ten tries the
        // error below fires.
        repeat(10) {
            val node = find(text)
            val x = node.positionInWindow.x + node.size.width / 2f
            val y = node.positionInWindow.y + node.size.height / 2f
            // Only the vertical position is checked; a centre inside the decor's height is tapped
            // directly, with equal start and end so no move events are sent.
            if (y >= 0 && y < decor.height) return touch(x, y, x, y)
            // For an 800 px tall decor dy is 240: positive, a drag downwards, when the node is
            // above the top, negative when it is below; each swipe starts at the screen centre.
            val dy = decor.height * 0.3f * (if (y < 0) 1 else -1)
            touch(decor.width / 2f, decor.height / 2f, decor.width / 2f, decor.height / 2f + dy)
            pump(300)
        }
        error("\"$text\" stays off screen")
    }

    private fun touch(x0: Float, y0: Float, x1: Float, y1: Float) {
        val decor = controller.get().window.decorView
        val down = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0))
        pump(50)
        // A tap gives the range 1..0, which is empty; a drag sends ten moves 16 ms apart, at
        // fractions 0.1 to 1.0 of the way.
        for (i in 1..(if (x0 == x1 && y0 == y1) 0 else 10)) {
            pump(16)
            val f = i / 10f
            val move = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0)
            decor.dispatchTouchEvent(move)
        }
        // All events share the down time, so the views see one gesture; the closing pump lets
        // click handlers and animations run.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0))
        pump(200)
    }

    /** Types into the focused field through its input connection, as a soft keyboard does. */
    fun type(text: String) {
        val view = composeRoot() as View
        val ic = view.onCreateInputConnection(EditorInfo())
        // commitText inserts at the cursor as a keyboard would; when there is no connection or it
        // refuses, the focused node's SetText action replaces its whole text instead.
        if (ic != null && ic.commitText(text, 1)) return pump(200)
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: error("no focused text field")
        // Indexing config fails if the focused node has no SetText action; the action's Boolean
        // result is ignored.
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    fun shot(name: String) {
        val decor = controller.get().window.decorView
        // createBitmap throws if the decor has zero width or height, so a shot needs a laid-out
        // window; ARGB_8888 keeps full colour and alpha.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(shots, "$name.png")
        // A shot with an existing name overwrites its file; the quality value has no effect on the
        // lossless PNG encoder.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("shot ${file.path}")
    }

    /** The user's answer in a system screen or permission dialog. */
    fun grant(what: String) {
        val activity = controller.get()
        when (what) {
            "overlay" -> ShadowSettings.setCanDrawOverlays(true)
            "battery" -> shadowOf(app.getSystemService(PowerManager::class.java))
                .setIgnoringBatteryOptimizations(app.packageName, true)
            else -> {
                // A short name gets the android.permission prefix, e.g. "CAMERA" becomes
                // "android.permission.CAMERA"; a name with a dot is used as given.
                val permission = if ('.' in what) what else "android.permission.$what"
                shadowOf(app).grantPermissions(permission)
                val request = shadowOf(activity).lastRequestedPermission
                // The result is delivered only when the activity's last request included this
                // permission, and each entry of that request is reported as 0, PERMISSION_GRANTED.
                if (request != null && permission in request.requestedPermissions) {
                    activity.onRequestPermissionsResult(
                        request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { 0 },
                    )
                }
            }
        }
    }

    fun setForeground(on: Boolean) {
        val am = app.getSystemService(ActivityManager::class.java)
        // Replaces the running-process list with one entry for this package and pid, so code
        // reading process importance sees foreground or cached.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
            importance = if (on) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
    }

    /** The device keeps the app's preferences between starts, like real storage. */
    private fun restore() {
        dataDir ?: return
        // Saved files overwrite the app's; without dataDir or a saved shared_prefs folder nothing
        // is copied.
        File(dataDir, "shared_prefs").takeIf { it.isDirectory }?.copyRecursively(File(app.dataDir, "shared_prefs"), true)
    }

    fun save() {
        dataDir ?: return
        // The reverse of restore; the launcher calls it when a script ends, so the next start sees
        // the same preferences.
        File(app.dataDir, "shared_prefs").takeIf { it.isDirectory }?.copyRecursively(File(dataDir, "shared_prefs"), true)
    }

    /**
     * The activity is stopped but kept, so foreground can restart the same instance; foreground
     * marks the process first, then restarts and resumes it.
     */
    fun background() { controller.pause().stop(); setForeground(false) }

    fun foreground() { setForeground(true); controller.restart().resume() }

    private fun say(msg: String) = println("[device] $msg")
}
