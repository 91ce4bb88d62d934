package com.dortanex.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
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
        // A phone-sized screen (Robolectric's default is 320 x 470 dp): the conversation's tool panels fit below a turn.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        documentsRoot.mkdirs()
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), documentsRoot)
        setPosition(DEFAULT_LATITUDE, DEFAULT_LONGITUDE)
        HostAudio.install()
    }

    /**
     * Host actions beyond the screen's: `pick <path>` answers the picker the app opened last;
     * `position` moves the device, `model` puts the default local model where a finished download leaves it.
     */
    fun handle(verb: String, rest: String, activity: Activity): Boolean = when (verb) {
        "pick" -> {
            pick(activity, File(rest).absoluteFile)
            true
        }
        "position" -> {
            val (lat, lon) = rest.split(' ').filter { it.isNotBlank() }.map { it.toDouble() }
            setPosition(lat, lon)
            println("position: $lat, $lon")
            true
        }
        "model" -> {
            placeModel(activity)
            true
        }
        "mic", "record", "say", "sample", "allow" -> {
            runCatching { speech(verb, rest, activity) }.onFailure { println("! $verb: ${it.message}") }
            true
        }
        else -> false
    }

    /** The device's position, as the GPS provider of Robolectric's location shadow gives it. */
    fun setPosition(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        val shadow = shadowOf(manager)
        shadow.setLocationEnabled(true)
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadow.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
            time = System.currentTimeMillis()
        })
    }

    // Near the Louvre in Paris (stubs/servers/data/places.json and pois.csv have places around it).
    private const val DEFAULT_LATITUDE = 48.8606
    private const val DEFAULT_LONGITUDE = 2.3376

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
        if (shadow.peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            return println("! the open request asks for permissions: allow answers it")
        }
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
