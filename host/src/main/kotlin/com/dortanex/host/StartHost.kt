package com.dortanex.host

import com.dortanex.android.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: launches MainActivity under Robolectric (the app's host), prints the texts
 * of the screen after each step and takes the user's actions from standard input, one a line:
 *   show | tap <text> | type <field> = <text> | back | scroll [px] | wait <ms> | shot <file.png> | quit
 * (lines starting with # are skipped). Not a test: `Start.main` runs it through JUnit's runner so
 * that Robolectric sets up the Android environment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowPcmAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @Test
    fun run() {
        HostSetup.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ScreenDriver(controller.get())
        screen.idle(1000)
        printScreen(screen)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (verb) {
                "quit", "exit" -> break
                "show" -> Unit
                "tap" -> screen.tap(rest)?.let { println("! $it: $rest") }
                "type" -> {
                    val field = if ('=' in rest) rest.substringBefore('=').trim() else ""
                    val value = if ('=' in rest) rest.substringAfter('=').trim() else rest
                    if (!screen.type(field, value)) println("! no text field: $field")
                }
                "back" -> screen.back()
                "scroll" -> if (!screen.scroll(rest.toFloatOrNull() ?: 400f)) println("! nothing to scroll")
                "wait" -> screen.idle(rest.toLongOrNull() ?: 1000)
                "shot" -> File(rest.ifEmpty { "screen.png" }).also { screen.screenshot(it); println("saved ${it.absolutePath}") }
                else -> if (!HostSetup.handle(verb, rest, controller.get())) println("! unknown action: $verb")
            }
            screen.idle(300)
            printScreen(screen)
        }
        controller.pause().stop().destroy()
    }

    private fun printScreen(screen: ScreenDriver) {
        println("----- screen -----")
        screen.texts().forEach { println("  $it") }
        println("------------------")
        System.out.flush()
    }
}

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartHost::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
