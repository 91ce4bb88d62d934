package com.dortanex.android

import com.dortanex.host.DeviceStandIns
import com.dortanex.host.HostSetup
import com.dortanex.host.ScreenDriver
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
        assertTrue(screen.texts().contains("Choisir un dossier"))
        assertTrue(screen.texts().contains("Envoyer"))
        // Envoyer is disabled while the message is empty: a tap does nothing, as a touch would.
        assertEquals("disabled", screen.tap("Envoyer"))
        // Each screen opens from the drawer and returns to the main screen with back.
        for ((entry, title) in listOf("Réglages" to "Fournisseur d'IA", "Historique" to "Nouvelle conversation",
            "Test de la reconnaissance vocale" to "Charger le modèle")) {
            assertNull(screen.tap(entry))
            assertTrue(entry, screen.waitFor(3000) { title in screen.texts() && "Envoyer" !in screen.texts() })
            screen.back()
            assertTrue(entry, screen.waitFor(3000) { "Envoyer" in screen.texts() })
        }
    }

    @Test
    fun newProjectDialogIsReadAndCreatesTheProject() {
        val docs = Files.createTempDirectory("docs").toFile()
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), docs)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ScreenDriver(controller.get())
        screen.idle(1000)
        assertNull(screen.tap("Choisir un dossier"))
        HostSetup.handle("pick", docs.path, controller.get())
        assertNull(screen.tap("Menu"))
        assertNull(screen.tap("Nouveau projet"))
        // The dialog is read after the screen below it, and the back key dismisses it.
        assertEquals(listOf("----- above -----", "Nouveau projet", "Nom du projet []", "Annuler", "OK"), screen.texts().takeLast(5))
        screen.back()
        assertFalse("----- above -----" in screen.texts())
        assertNull(screen.tap("Nouveau projet"))
        assertTrue(screen.type("Nom du projet", "Jardin"))
        assertNull(screen.tap("OK"))
        assertTrue(screen.waitFor(3000) { "• Jardin" in screen.texts() && "----- above -----" !in screen.texts() })
        // The project's menu on the main screen is a popup: it is read above the screen too.
        assertNull(screen.tap("• Jardin"))
        assertNull(screen.tap("Jardin"))
        assertEquals(listOf("----- above -----", "Jardin", "Nouveau projet"), screen.texts().dropWhile { it != "----- above -----" }.take(3))
    }
}
