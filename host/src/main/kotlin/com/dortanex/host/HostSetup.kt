package com.dortanex.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File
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
        HostAudio.install()
    }

    /** Host actions beyond the screen's: `pick <path>` answers the picker the app opened last. */
    fun handle(verb: String, rest: String, activity: Activity): Boolean = when (verb) {
        "pick" -> {
            pick(activity, File(rest).absoluteFile)
            true
        }
        "mic", "record", "say", "sample", "allow" -> {
            runCatching { speech(verb, rest, activity) }.onFailure { println("! $verb: ${it.message}") }
            true
        }
        else -> false
    }

    /**
     * The speech actions: `mic <file.wav>` (the microphone hears it next), `record <file.wav>` (saves
     * what the app played), `say <file.wav> = <text>` and `sample <name> = <text>` (the app's voice
     * into a file, or into an STT sample with its reference text), `allow` (grants the permissions
     * that the app asks for, when its request is the next one open).
     */
    private fun speech(verb: String, rest: String, activity: Activity) {
        val app = RuntimeEnvironment.getApplication()
        val target = rest.substringBefore('=').trim()
        val text = rest.substringAfter('=', "").trim()
        when (verb) {
            "mic" -> HostAudio.feed(File(rest).absoluteFile)
            "record" -> File(rest.ifEmpty { "speech.wav" }).absoluteFile.let { file ->
                val (seconds, peak) = HostAudio.save(file)
                println("saved ${file.path}: %.2f s, peak %.3f".format(seconds, peak))
            }
            "say" -> File(target).absoluteFile.let { HostAudio.say(app, text, it); println("saved ${it.path}") }
            "sample" -> File(app.filesDir, "stt-samples/$target.wav").let { wav ->
                HostAudio.say(app, text, wav)
                File(wav.parentFile, "$target.txt").writeText(text)
            }
            "allow" -> {
                val asked = shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action
                if (asked != PackageManager.ACTION_REQUEST_PERMISSIONS) return println("! no permission asked")
                val request = shadowOf(activity).nextStartedActivityForResult
                val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                shadowOf(app).grantPermissions(*names)
                val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
                println("granted ${names.joinToString()}")
            }
        }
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
