/*
 * Carries out page_web tool commands on one WebView and returns each outcome as text. invoke
 * handles host lookup, navigation, waiting and screenshots directly. It sends every other action
 * found in SCRIPTS to evaluate, which runs that script inside the page. The scripts are built from
 * small shared JavaScript helpers for visibility, labels, input lookup and filling.
 */
package com.dortanex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import com.dortanex.core.LlmJson
import com.dortanex.core.WebCommand
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Exécute les commandes de l'outil page_web dans la WebView de la page affichée : navigation,
 * attente et capture côté application, le reste par un script de la page (réponse en texte :
 * « OK … », « NOT_FOUND », « NO_INPUT », ou le texte demandé).
 */
internal class WebPageCommands(private val view: WebView) {

    /**
     * WebView methods must be called on the thread that owns the view, hence Dispatchers.Main for
     * every action.
     */
    suspend operator fun invoke(command: WebCommand): String = withContext(Dispatchers.Main) {
        when (command.action) {
            "hote" -> Uri.parse(view.url ?: view.tag as? String ?: "").host.orEmpty()
            "aller" -> {
                view.loadUrl(command.texte)
                "OK"
            }
            // The text is a wait in milliseconds: « 2500 » waits 2.5 s, while text that does not
            // parse, such as « deux », waits 1000 ms.
            WebCommand.ATTENDRE -> {
                delay(command.texte.toLongOrNull() ?: 1000L)
                "OK"
            }
            WebCommand.CAPTURER -> capture()
            // No site has its own script here: merchant actions answer SITE_NON_GERE (the tool then reads the page).
            else -> SCRIPTS[command.action]?.let { evaluate(it, command.texte) } ?: "SITE_NON_GERE"
        }
    }

    /** La page telle qu'elle est affichée, en JPEG base64 (pour l'analyse visuelle). */
    private fun capture(): String {
        // A view not laid out yet has a zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so an empty string comes back instead.
        if (view.width == 0 || view.height == 0) return ""
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Runs [script] with its argument; a page that does not answer within the delay gives an error text. */
    private suspend fun evaluate(script: String, argument: String): String = withTimeoutOrNull(TIMEOUT_MS) {
        // The script becomes a function body called with the argument as a JSON string literal, so
        // quotes in the argument stay data. evaluateJavascript reports its result JSON-encoded: a
        // returned 'OK' arrives as "OK" and is unwrapped to OK, while null or unparsable results
        // become empty text.
        suspendCancellableCoroutine { continuation ->
            view.evaluateJavascript("(function(arg){$script})(${JsonPrimitive(argument)})") { result ->
                val text = runCatching { LlmJson.instance.parseToJsonElement(result).jsonPrimitive.contentOrNull }.getOrNull()
                // After the timeout has cancelled the wait, a late callback finds the continuation
                // inactive and is dropped.
                if (continuation.isActive) continuation.resume(text.orEmpty())
            }
        }
    } ?: "La page ne répond pas."

    private companion object {
        const val TIMEOUT_MS = 10_000L
        /**
         * True when the element has a non-zero box that overlaps the viewport vertically.
         */
        const val VISIBLE = "function vis(e){var r=e.getBoundingClientRect();return r.width>0&&r.height>0&&r.bottom>0&&r.top<innerHeight;}"
        /**
         * First non-empty of visible text, value, placeholder or aria-label, trimmed and cut to 80
         * characters.
         */
        const val LABEL = "function lab(e){return (e.innerText||e.value||e.placeholder||e.getAttribute('aria-label')||'').trim().slice(0,80);}"
        const val FIELD = "function field(){var a=document.activeElement;if(a&&/INPUT|TEXTAREA/.test(a.tagName))return a;" +
            "return Array.from(document.querySelectorAll('input[type=search],input[type=text],input:not([type]),textarea')).find(vis);}"
        /**
         * The bubbling input event lets the page's own scripts notice the value set directly.
         */
        const val FILL = "function fill(f,v){f.focus();f.value=v;f.dispatchEvent(new Event('input',{bubbles:true}));}"

        /**
         * LIRE returns at most 6000 characters of body text, and EXAMINER lists up to 60 visible
         * controls as tag, label and centre x,y. For CLIC, « 120, 340 » clicks the element at that
         * point; other text picks the first visible control whose label contains it, ignoring
         * case. CHERCHER fills the field, then submits its form or sends an Enter keydown; DEFILER
         * scrolls 80% of the viewport, up for « haut », down otherwise.
         */
        val SCRIPTS = mapOf(
            WebCommand.LIRE to "return document.body?document.body.innerText.slice(0,6000):'';",
            WebCommand.EXAMINER to "$VISIBLE$LABEL" +
                "return Array.from(document.querySelectorAll('a,button,input,select,textarea,[role=button]')).filter(vis).slice(0,60)" +
                ".map(function(e){var r=e.getBoundingClientRect();return e.tagName.toLowerCase()+' « '+lab(e)+' » '+" +
                "Math.round(r.left+r.width/2)+','+Math.round(r.top+r.height/2);}).join('\\n');",
            WebCommand.CLIC to "$VISIBLE$LABEL" +
                "var m=/^(\\d+)\\s*,\\s*(\\d+)$/.exec(arg);var e=m?document.elementFromPoint(+m[1],+m[2]):" +
                "Array.from(document.querySelectorAll('a,button,input[type=submit],[role=button]')).filter(vis)" +
                ".find(function(x){return lab(x).toLowerCase().indexOf(arg.toLowerCase())>=0;});" +
                "if(!e)return 'NOT_FOUND';e.click();return 'OK '+lab(e);",
            WebCommand.TAPER to "$VISIBLE$FIELD$FILL" +
                "var f=field();if(!f)return 'NO_INPUT';fill(f,arg);return 'OK';",
            WebCommand.CHERCHER to "$VISIBLE$FIELD$FILL" +
                "var f=field();if(!f)return 'NO_INPUT';fill(f,arg);" +
                "if(f.form){f.form.requestSubmit?f.form.requestSubmit():f.form.submit();}" +
                "else{f.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',bubbles:true}));}return 'OK';",
            WebCommand.DEFILER to "scrollBy(0,(arg=='haut'?-0.8:0.8)*innerHeight);return 'OK';",
        )
    }
}
