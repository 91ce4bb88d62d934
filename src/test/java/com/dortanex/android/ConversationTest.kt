/*
 * Drives DortanexRuntime end to end against a TestServer that answers as Ollama. A typed message
 * goes out as a request, and the streamed reply becomes a turn. The conversation is then stored,
 * so a second runtime built on the same application reads it back. Each test makes its runtimes
 * through runtime(), which records them so that tearDown can cancel their scopes before the server
 * is closed and the temporary root is removed.
 */
package com.dortanex.android

import com.dortanex.host.DeviceStandIns
import java.nio.file.Files
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private val server = TestServer()
    /**
     * Holds every runtime built in a test, including those made only to read stored data back, so
     * that tearDown can cancel each scope.
     */
    private val runtimes = mutableListOf<DortanexRuntime>()
    private val root = Files.createTempDirectory("docs").toFile()

    private fun runtime() = newRuntime(server).also { runtimes += it }

    @Before
    fun setUp() {
        // Runs before any runtime is built, so that every runtime sees the temporary root.
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), root)
    }

    @After
    fun tearDown() {
        // The scopes are cancelled before the server stops, so that no runtime coroutine is left
        // calling it.
        runtimes.forEach { it.scope.cancel() }
        server.close()
        root.deleteRecursively()
    }

    @Test
    fun typedTurnIsAnsweredStoredAndKept() {
        val runtime = runtime()
        runtime.send("Salut")
        waitFor { runtime.turns.isNotEmpty() }

        // TestServer's default answer is "Réponse à : " followed by the last user message, so this
        // text shows that the request carried "Salut".
        assertEquals("Réponse à : Salut", runtime.turns.single().assistant)
        assertEquals("Salut", runtime.turns.single().user)
        assertTrue(server.received.single().contains("\"model\":\"m\""))
        // A fresh runtime reads what was stored, so this checks that the conversation was written
        // out and not only kept in memory.
        val kept = runtime().conversations.single()
        assertEquals(runtime.currentConversationId, kept.id)
        assertEquals("Salut", kept.turns.single().user)
    }

    @Test
    fun failingServerShowsProviderError() {
        // Both the status and the JSON error text must reach errorMessage, and a failed first turn
        // stores no conversation.
        server.answer = { _, _ -> TestServer.Reply(500, """{"error":"modèle introuvable"}""") }
        val runtime = runtime()
        runtime.send("Salut")
        waitFor { runtime.status.errorMessage != null }

        assertTrue(runtime.status.errorMessage!!, runtime.status.errorMessage!!.contains("modèle introuvable"))
        assertTrue(runtime.status.errorMessage!!.startsWith("500"))
        assertTrue(runtime.conversations.isEmpty())
    }

    @Test
    fun historyRenameDeleteAndReopenSeedsTheNextRequest() {
        val runtime = runtime()
        runtime.send("Premier")
        waitFor { runtime.turns.isNotEmpty() }
        val first = runtime.currentConversationId!!
        runtime.newConversation()
        runtime.send("Second")
        // The second turn is done once its conversation is stored next to the first.
        waitFor { runtime.conversations.size == 2 }
        val second = runtime.currentConversationId!!

        runtime.renameConversation(first, "Jardin")
        runtime.deleteConversation(second)
        assertEquals(listOf("Jardin"), runtime.conversations.map { it.title })
        // Deleting the open conversation leaves no conversation current.
        assertNull(runtime.currentConversationId)
        // A new runtime sees both the rename and the deletion, so both were saved.
        assertEquals(listOf("Jardin"), runtime().conversations.map { it.title })

        runtime.openConversation(first)
        runtime.send("Suite")
        waitFor { runtime.turns.size == 2 }
        // After reopening, the request carries the first conversation's earlier exchange as
        // history and nothing from the deleted one.
        val body = server.received.last()
        assertTrue(body.contains("Premier") && body.contains("Réponse à : Premier"))
        assertTrue(!body.contains("Second"))
    }
}
