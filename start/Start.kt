/*
 * Runs the app on the host for a scripted session. The in-memory keystore is installed and the
 * local API server started first, and the server is stopped however the session ends. drive then
 * launches FasterActivity, and act replays each scripted line. After the launch and after every
 * action, show prints the visible texts, open dialogs, a changed toast and any activities started.
 * Views are found by id name in the top showing dialog first. Time passes through idle, which
 * sleeps for real while stepping the main looper, so background threads and scheduled main-thread
 * work both move on.
 */
package org.amnezia.awg.start

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.amnezia.awg.activity.FasterActivity
import org.amnezia.awg.stub.ApiServer
import org.amnezia.awg.stub.HostKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: the host's part of running the app. Launches FasterActivity under Robolectric through
 * the app's Application, takes the user's actions from the file named by -Dstart.input (one a
 * line) and after each prints what the screen shows. Actions:
 *   tap ID | type ID TEXT | ime ID | back | wait SECONDS | pause | resume | shot FILE.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The activity object exists as soon as it is built, which lets drive set up its package
     * manager before setup creates and resumes it.
     */
    private val controller = Robolectric.buildActivity(FasterActivity::class.java)
    private val activity get() = controller.get()
    /**
     * The toast text printed last, so show reports a toast only when the text changes.
     */
    private var lastToast: CharSequence? = null

    @Test
    fun run() {
        HostKeyStore.install()
        val api = ApiServer.start()
        // stop runs even when an action throws, which clears the routes property and shuts the
        // server's threads down.
        try {
            drive()
        } finally {
            api.stop()
        }
    }

    private fun drive() {
        // The host device has a browser and no mail app: an intent that nothing handles fails as
        // it does on a device.
        val browser = ComponentName("host.browser", "host.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        // With activity checking on, starting an intent that no registered activity handles throws
        // ActivityNotFoundException rather than just being recorded.
        shadowOf(activity.application).checkActivities(true)
        controller.setup()
        idle(1500)
        println("> start")
        show()
        // Without the property there are no actions, and only the start screen is printed; blank
        // lines and lines starting with # are skipped.
        val input = System.getProperty("start.input")?.let { File(it).readLines() }.orEmpty()
        for (line in input.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // A limit of 3 keeps the text of a type action whole: "type name my home" splits into
            // [type, name, my home].
            act(line.split(" ", limit = 3))
            idle(1000)
            show()
        }
    }

    private fun act(words: List<String>) {
        when (words[0]) {
            "tap" -> view(words[1]).performClick()
            "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "ime" -> (view(words[1]) as EditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
            "back" -> topDialog()?.onBackPressed() ?: activity.onBackPressedDispatcher.onBackPressed()
            "wait" -> idle((words[1].toDouble() * 1000).toLong())
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "shot" -> shot(File(words[1]))
            else -> println("unknown action: ${words[0]}")
        }
    }

    /** The view with this id name in the top dialog, else in the activity. */
    private fun view(name: String): View {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        // A view missing from the top dialog is still looked for in the activity behind it.
        return topDialog()?.findViewById(id) ?: activity.findViewById(id)
            ?: throw IllegalArgumentException("no view $name on screen")
    }

    /**
     * Dismissed dialogs stay in Robolectric's list of shown dialogs, so only the latest one still
     * showing counts.
     */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Lets real time pass: background work runs, and the main looper follows the clock. */
    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        // Steps of 100 ms run until left reaches zero or less, so 250 ms runs three steps (300
        // ms). The final idle then runs whatever is already due.
        while (left > 0) {
            Thread.sleep(100)
            looper.idleFor(java.time.Duration.ofMillis(100))
            left -= 100
        }
        looper.idle()
    }

    private fun show() {
        println("  screen: " + texts(activity.window.decorView).joinToString(" | "))
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("  dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
        }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("  toast: $toast")
        lastToast = toast
        // Drains every activity start recorded since the last call and prints its action and URL,
        // or its target class.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
            println("  opened: ${it.action} ${it.dataString ?: it.component?.className}")
        }
    }

    private fun texts(view: View): List<String> {
        // A hidden view hides all of its children too.
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Views with an id are labelled name=. An id with no resource entry name throws, and then
        // no label is added.
        val label = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) + "=" }.getOrDefault("") else ""
        val text = when {
            // An EditText prints its text in brackets even when empty, plus any error set on it.
            view is EditText -> "[" + view.text + "]" + (view.error?.let { " error: $it" } ?: "")
            // The order matters: a CheckBox with a text prints that text, and on/off appears only
            // for a checkable view with no text or description.
            view is TextView && view.text.isNotEmpty() -> view.text.toString() + if (view.isEnabled) "" else " (disabled)"
            view.contentDescription != null -> "(" + view.contentDescription + ")"
            view is android.widget.Checkable -> if (view.isChecked) "on" else "off"
            else -> return emptyList()
        }
        return listOf(label + text.replace("\n", " "))
    }

    private fun shot(file: File) {
        val root = activity.window.decorView
        // createBitmap rejects zero sizes, which a decor view that has not been laid out would
        // give, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        topDialog()?.window?.decorView?.let { dialogView ->
            val canvas = Canvas(bitmap)
            // The dialog window is drawn apart from the activity's decor view, so it is painted
            // centred on the same bitmap.
            canvas.translate((root.width - dialogView.width) / 2f, (root.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }
}
