package com.dortanex.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.core.LocalModels
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host parts that the start adds around the app: the device stand-ins of stubs/android-host
 * and the answer to the system pickers (folder, document, image) with a path typed by the user.
 */
object HostSetup {
    /** The folder that the documents stand-in serves until a picker answer names another one. */
    val documentsRoot = File(System.getProperty("dortanex.documents", "target/host-documents")).absoluteFile

    fun install() {
        documentsRoot.mkdirs()
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), documentsRoot)
    }

    /**
     * Host actions beyond the screen's: `pick <path>` answers the picker the app opened last;
     * `model` puts the default local model where a finished download leaves it.
     */
    fun handle(verb: String, rest: String, activity: Activity): Boolean = when (verb) {
        "pick" -> {
            pick(activity, File(rest).absoluteFile)
            true
        }
        "model" -> {
            placeModel(activity)
            true
        }
        else -> false
    }

    /**
     * The catalogue's model (about 1 GB, from huggingface.co) can't be had here, and no other file
     * passes its SHA-256 check. This writes a sparse file of the catalogue's size that starts with
     * the GGUF magic (what the stand-in of stubs/llama-native checks), and the marker that
     * LocalModelStore writes after a verified download.
     */
    private fun placeModel(activity: Activity) {
        val model = LocalModels.DEFAULT
        val file = LocalModelStore(activity).file(model)
        RandomAccessFile(file, "rw").use { it.write("GGUF".toByteArray()); it.setLength(model.sizeBytes) }
        File(file.parentFile, "${model.fileName}.sha256").writeText(model.sha256)
        println("model placed: $file")
    }

    private fun pick(activity: Activity, file: File) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        if (request == null) {
            println("! no picker is open")
            return
        }
        val data = when (request.intent.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> {
                file.mkdirs()
                Intent().setData(LocalDocumentsProvider.install(RuntimeEnvironment.getApplication(), file).let {
                    LocalDocumentsProvider.treeUri(file)
                })
            }
            Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT ->
                Intent().setData(Uri.fromFile(file)).also { intent ->
                    if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        intent.clipData = android.content.ClipData.newRawUri("", Uri.fromFile(file))
                    }
                }
            else -> Intent().setData(Uri.fromFile(file.also { it.absoluteFile.parentFile?.mkdirs() }))
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }
}
