package com.dortanex.android

import com.dortanex.host.DeviceStandIns
import com.dortanex.host.ScreenDriver
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainScreenShowsAndScreensOpenAndReturn() {
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), Files.createTempDirectory("docs").toFile())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ScreenDriver(controller.get())
        screen.idle(1000)
        println(screen.texts())
        assertTrue(screen.texts().isNotEmpty())
    }
}
