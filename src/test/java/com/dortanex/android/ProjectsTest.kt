/*
 * Tests project files through DortanexRuntime once its folder is granted. It checks that the
 * delete tool refuses projet.md, that a cancelled image download ends the saving state, and that
 * an image imported from a file Uri is copied into the project under root/monapp. Each test calls
 * granted() first, so a project is active before any tool or import runs.
 */
package com.dortanex.android

import android.net.Uri
import com.dortanex.core.DeleteProjectFileTool
import com.dortanex.core.ReadProjectFileTool
import com.dortanex.core.WebImageResult
import com.dortanex.core.WriteProjectFileTool
import com.dortanex.host.DeviceStandIns
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val server = TestServer()
    private val root = Files.createTempDirectory("docs").toFile()
    private val app = File(root, "monapp")
    /**
     * This is the value returned by DeviceStandIns.install for root. granted() hands it to the
     * runtime as the chosen folder.
     */
    private lateinit var treeUri: Uri
    private lateinit var runtime: DortanexRuntime

    @Before
    fun setUp() {
        treeUri = DeviceStandIns.install(RuntimeEnvironment.getApplication(), root)
        runtime = newRuntime(server)
    }

    @After
    fun tearDown() {
        runtime.scope.cancel()
        server.close()
        root.deleteRecursively()
    }

    /**
     * Grants the folder, creates a project, and then waits in the runtime's scope until that
     * project is loaded as the active one.
     */
    private fun granted() {
        runtime.grantFolder(treeUri)
        // ProappliStorage's path delimiter is blanked: its default project's folder gets one flat name
        // ("documents_projet1") that is not listed back, so no project is active until the user creates one.
        runtime.createProject("Jardin")
        runtime.await { runtime.reloadActiveProject() }
    }

    /**
     * Takes the one tool with this name from a freshly built list. single throws if no tool has
     * the name, or if several do.
     */
    private fun tool(name: String) = runtime.buildTools().single { it.spec.name == name }

    @Test
    fun projectMarkdownCannotBeDeleted() {
        granted()
        // Lists every file under the app folder before the call. The same list must come back
        // afterwards, which shows that nothing was removed.
        val files = app.walk().toList()
        val answer = runtime.await { tool(DeleteProjectFileTool.NAME).execute("""{"nom":"projet.md"}""") }
        assertEquals("La suppression de projet.md est refusée.", answer)
        assertEquals(files, app.walk().toList())
    }

    @Test
    fun cancelledImageSaveAllowsTheNextOne() {
        granted()
        val download = CountDownLatch(1)
        // The server thread blocks on the latch, which holds the download open so that the cancel
        // lands in the middle of it.
        server.answer = { _, _ -> download.await(); TestServer.Reply(200, "") }
        try {
            runtime.saveSearchedImage(WebImageResult("Tomate", server.baseUrl, "${server.baseUrl}/tomate.png", null, 1, 1))
            waitFor { server.received.isNotEmpty() }
            // As when the screen that started the save goes away during the download.
            runtime.scope.coroutineContext.cancelChildren()
            waitFor { !runtime.isImageSaving }
        } finally {
            // Opening the latch in finally frees the server thread even when a wait fails, so
            // tearDown can stop the server.
            download.countDown()
        }
    }

    @Test
    fun imageImportedFromFileUri() {
        granted()
        val png = File.createTempFile("photo", ".png").apply {
            deleteOnExit()
            // Only these bytes are compared afterwards, so the import must copy the file
            // unchanged.
            writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        }
        runtime.importImages(listOf(Uri.fromFile(png)))
        waitFor { runtime.message != null }

        assertEquals("1 image(s) importée(s)", runtime.message)
        val image = runtime.projectImages.single()
        // The image's path is relative to the app folder.
        assertTrue(File(app, image.path).readBytes().contentEquals(png.readBytes()))
    }
}
