package com.wellaro.touch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextClearance
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: runs the real MainActivity for a person (tools/start.sh). Not a test (the name does not
 * end in Test). Commands come from -Dwellaro.script (";"-separated), then from the FIFO named by
 * -Dwellaro.cmds, one a line: tap TEXT | type LABEL=VALUE | clear LABEL | wait MS | screen | shot FILE.png | back |
 * pause | expire EMAIL (the server ends that account's sessions) | quit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost : AppHarness() {
    private var lastToast: String? = null

    /** What the update server publishes: -Dwellaro.update="CODE|NAME|NOTES", -Dwellaro.channel=force|suggest. */
    override fun beforeLaunch() {
        System.getProperty("wellaro.update")?.split("|")?.let { Stub.server.publishUpdate(it[0].toInt(), it[1], it[2], ByteArray(4096)) }
        System.getProperty("wellaro.channel")?.let {
            Stub.server.setChannel(true, it == "force", "Wellaro Touch artık mağazada.", "market://details?id=com.wellaro.touch")
        }
    }

    @Test
    fun run() {
        println("stub server: ${Stub.server.apiBase}")
        settle(1000)
        screen()
        System.getProperty("wellaro.script")?.split(";")?.forEach { if (!command(it.trim())) return }
        val fifo = System.getProperty("wellaro.cmds") ?: return
        while (true) File(fifo).bufferedReader().useLines { lines ->
            for (l in lines) if (!command(l.trim())) return
        }
    }

    private fun command(line: String): Boolean {
        val verb = line.substringBefore(" ")
        val arg = line.substringAfter(" ", "")
        try {
            when (verb) {
                "" -> return true
                "quit" -> return false
                "tap" -> tap(arg, substring = !shows(arg))
                "type" -> type(arg.substringBefore("="), arg.substringAfter("="))
                "clear" -> field(arg).performTextClearance()
                "expire" -> Stub.server.expire(arg)
                "wait" -> settle(arg.toLong())
                "screen" -> screen()
                "shot" -> shot(arg)
                "back" -> back()
                "pause" -> pause()
                else -> println("? tap TEXT | type LABEL=VALUE | clear LABEL | wait MS | screen | shot FILE.png | back | pause | expire EMAIL | quit")
            }
            settle()
        } catch (e: Throwable) {
            println("! $line: ${e.message?.lineSequence()?.firstOrNull()}")
        }
        return true
    }

    /** Prints the texts of every window (dialogs too) and a new toast. */
    private fun screen() {
        println("----- screen")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it) }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("[toast] $it") }
        println("-----")
    }

    private fun print(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        n.children.forEach { print(it) }
    }

    private fun shot(path: String) {
        val roots = compose.onAllNodes(isRoot())
        val img = roots[roots.fetchSemanticsNodes().size - 1].captureToImage().asAndroidBitmap()
        File(path).outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path")
    }
}
