/*
 * Exposes an LLM tool that drives the web page shown in the app's viewer: it turns a JSON action
 * request into WebCommand calls and returns French guidance text for the model. execute parses the
 * arguments and handles navigation and generic page actions itself. The four merchant actions
 * (extraire, fiche_produit, ajouter_panier, lire_panier) go through a shared path that reads the
 * page host and expects JSON back. listeCompacte turns product arrays into numbered lines and
 * remembers each title and link, so ouvrir_produit can later open an entry by its number. Cart
 * additions are polled by suivreAjout, which may ask for a postal code; the quantity before the
 * last add is kept in a field so the code_postal action can resume that polling.
 */
package com.dortanex.core

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.*

class PageActionTool(
    private val openPage: (String) -> Unit,
    private val isPageOpen: () -> Boolean,
    private val runCommand: suspend (WebCommand) -> String?,
    private val visionAnalyze: (suspend (image: String, prompt: String) -> String?)? = null,
    private val codePostal: () -> String? = { null },
    private val saveCodePostal: (String) -> Unit = {},
) : LlmTool {

    // The spec is what the model sees: a name, a French description and a JSON Schema object whose
    // only required property is action, limited to the sixteen enum values below; url and texte
    // are optional strings whose meaning depends on the action.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Contrôle la page web affichée dans la visionneuse de l'application, comme un vrai navigateur " +
            "piloté. Actions : ouvrir (URL), attendre (ms, laisser la page charger), chercher (tape les mots-clés " +
            "dans le champ de recherche DU SITE et valide), examiner (liste les boutons/liens/champs visibles avec " +
            "leurs coordonnées x,y — l'équivalent d'une capture d'écran pour toi), lire (le texte visible de la " +
            "page : titres, prix, descriptions), cliquer (par son texte, ou aux coordonnées 'x,y' vues à " +
            "l'examen), taper (remplir un champ), defiler (haut/bas).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    // Each value listed here has a branch in execute; any other value falls to the
                    // "Action inconnue" reply.
                    putJsonArray("enum") {
                        add("ouvrir")
                        add("attendre")
                        add("chercher")
                        add("taper")
                        add("cliquer")
                        add("defiler")
                        add("examiner")
                        add("lire")
                        add("capturer")
                        add("extraire")
                        add("ouvrir_produit")
                        add("fiche_produit")
                        add("ajouter_panier")
                        add("lire_panier")
                        add("code_postal")
                        add("connexion")
                    }
                    put(
                        "description",
                        "ouvrir URL ; attendre ms ; chercher dans le site ; examiner page ; " +
                            "lire page ; cliquer (texte ou x,y) ; taper ; defiler ; capturer (analyse " +
                            "visuelle IA) ; extraire (sites marchands : liste complète des produits " +
                            "d'une recherche avec prix) ; fiche_produit (fiche détaillée du produit " +
                            "affiché) ; ajouter_panier (ajoute le produit affiché au panier) ; " +
                            "ouvrir_produit (texte = numéro du produit dans la dernière liste, ouvre " +
                            "sa fiche) ; lire_panier (contenu du panier + total ; texte=houra ou " +
                            "amazon si aucune page n'est ouverte) ; code_postal (texte=5 chiffres, " +
                            "adresse de livraison Houra) ; connexion (ouvre la page de connexion du " +
                            "site : l'utilisateur tape lui-même ses identifiants)",
                    )
                }
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "URL à ouvrir (action=ouvrir)")
                }
                // texte carries keywords, link labels, 'haut'/'bas', a millisecond count, a list
                // number, a postal code or a site hint, depending on the action.
                putJsonObject("texte") {
                    put("type", "string")
                    put(
                        "description",
                        "mots-clés à chercher/taper, texte du lien ou du bouton à cliquer, ou " +
                            "'haut'/'bas' pour défiler",
                    )
                }
            }
            putJsonArray("required") { add("action") }
        },
    )

    // Quantité de la ligne avant le dernier ajout : reprise pour suivre l'ajout après un code postal.
    private var dernierAjoutQuantite = 0

    // Dernière liste de produits (titre, url), dans l'ordre affiché : sert à
    // ouvrir_produit par numéro (« le 2 »).
    private var derniereListe: List<Pair<String, String>> = emptyList()

    // The body turns unreadable arguments and null command results into text replies for the
    // model.
    @Throws(IOException::class)
    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON, or JSON that is not an object, makes parsing throw; runCatching turns
        // that into the fixed "Paramètres illisibles." reply, so no branch runs on partial
        // arguments.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrElse {
            return "Paramètres illisibles."
        }
        // Missing keys read as "" through string(), so a call without action reaches the
        // unknown-action branch. Lowercasing means "OUVRIR" is accepted.
        val action = args.string("action").lowercase().trim()
        val texte = args.string("texte").trim()
        val url = args.string("url").trim()

        if (action == "ouvrir" && !url.startsWith("http://") && !url.startsWith("https://")) {
            return "URL invalide : $url. Donne une URL complète (https://…)."
        }
        // Branches that return handle their action completely. The four merchant actions map to
        // Unit, so control leaves the when and continues to the shared host-and-JSON path below.
        when (action) {
            "ouvrir" -> {
                openPage(url)
                return "La page s'ouvre à l'écran ($url). Utilise ensuite action=attendre (3000 ms) le temps " +
                    "du chargement, puis action=examiner pour voir les éléments de la page, ou action=lire " +
                    "pour lire son texte visible."
            }
            "code_postal" -> {
                // Non-digits are dropped first, so "75 001" becomes "75001" and is accepted, while
                // "7500" fails the length check. The code is saved before the page check, so it is
                // kept even when no page is open.
                val cp = texte.filter { it.isDigit() }
                if (cp.length != 5) return "Code postal invalide : il faut 5 chiffres."
                saveCodePostal(cp)
                if (!isPageOpen()) return "Code postal $cp enregistré."
                // With a page open, the polling of the last cart add resumes with the stored
                // quantity and the new code, with the houra flag forced on.
                return suivreAjout(dernierAjoutQuantite, cp, houra = true)
            }
            "connexion" -> {
                // The host is read only when a page is open; otherwise it is "", and the Amazon
                // choice rests on texte alone.
                val host = if (isPageOpen()) runCommand(WebCommand("hote")).orEmpty() else ""
                val amazon = texte.contains("amazon", true) || host.contains("amazon.")
                val page = if (amazon) AMAZON_LOGIN else "https://www.houra.fr/authentification"
                // An open page navigates in place through the "aller" command, and its reply is
                // ignored; without a page, a new one is opened.
                if (isPageOpen()) runCommand(WebCommand("aller", page)) else openPage(page)
                return "La page de connexion est affichée. Dis à l'utilisateur de taper LUI-MÊME son e-mail " +
                    "et son mot de passe à l'écran puis d'appuyer sur Connexion, et de te prévenir quand " +
                    "c'est fait. Ne demande JAMAIS le mot de passe, ne le lis pas et ne le tape pas. La " +
                    "connexion est retenue pour les fois suivantes."
            }
            "capturer" -> {
                if (!isPageOpen()) return "Aucune page affichée : commence par action=ouvrir."
                // Without a vision function the action stops here, before any capture is taken.
                val vision = visionAnalyze
                    ?: return "La vision par capture d'écran nécessite un abonnement Nuagix (compte requis " +
                        "dans les Réglages)."
                val question = if (texte.isNotBlank()) texte else ""
                // Whatever the CAPTURER command returns is passed to vision as its image argument.
                // A null result and a blank result give two different failure messages.
                val description = runCommand(WebCommand(WebCommand.CAPTURER, question))
                    ?: return "La capture a échoué."
                if (description.isBlank()) return "La capture a échoué (page vide ?)."
                val analyse = vision(description, question)
                    ?: return "L'analyse visuelle a échoué côté serveur."
                return "ANALYSE VISUELLE DE LA PAGE AFFICHÉE (capture d'écran analysée par IA vision) :\n" +
                    analyse +
                    "\nUtilise ces éléments pour cliquer (action=cliquer avec « x,y ») ou décris la page à " +
                    "l'utilisateur."
            }
            "lire" -> {
                if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
                val texteVisible = runCommand(WebCommand(WebCommand.LIRE)) ?: return "La lecture a échoué."
                return "TEXTE VISIBLE DE LA PAGE AFFICHÉE (DOM réel, sites dynamiques inclus) :\n$texteVisible"
            }
            "attendre" -> {
                if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
                // A missing or non-numeric texte gives 3000 ms. The value sent to the page is
                // clamped to 200..15000, so "50" sends 200 and "50000" sends 15000.
                val ms = texte.toLongOrNull() ?: 3000L
                runCommand(WebCommand(WebCommand.ATTENDRE, ms.coerceIn(200L, 15000L).toString()))
                    ?: return "L'attente a échoué."
                return "Attente de $ms ms terminée. La page a eu le temps de charger : utilise action=examiner " +
                    "(voir les éléments et leurs coordonnées) ou action=lire (lire le texte visible, ex. " +
                    "titres et prix de produits)."
            }
            "chercher" -> {
                if (!isPageOpen()) {
                    return "Aucune page n'est affichée dans la visionneuse : commence par action=ouvrir avec une URL."
                }
                // The CHERCHER reply is read by prefix: NO_INPUT first, then OK. Any other reply
                // is echoed as the failure reason.
                val recherche = runCommand(WebCommand(WebCommand.CHERCHER, texte))
                    ?: return "L'action a échoué sur la page affichée."
                if (recherche.startsWith("NO_INPUT")) {
                    return "Aucun champ de saisie visible sur la page : fais action=examiner pour voir les " +
                        "éléments, ou demande à l'utilisateur de chercher lui-même."
                }
                if (!recherche.startsWith("OK")) return "La recherche a échoué : $recherche"
                // After a 300 ms pause the results are extracted. Only a reply that starts with
                // "[" is compacted; when that yields nothing, the model is told to look at the
                // screen or use lire.
                runCommand(WebCommand(WebCommand.ATTENDRE, "300"))
                val liste = runCommand(WebCommand(WebCommand.EXTRAIRE))
                    ?.takeIf { it.startsWith("[") }
                    ?.let { listeCompacte(it) }
                if (liste != null) {
                    return "Recherche effectuée (« $texte »). PRODUITS :\n$liste\nNe relance PAS la recherche. " +
                        CONSIGNE_LISTE
                }
                return "La recherche s'affiche à l'écran de l'utilisateur (liste des produits avec prix). " +
                    "Dis-lui de regarder l'écran et de choisir, ou utilise action=lire pour lire le texte visible."
            }
            "examiner" -> {
                if (!isPageOpen()) return "Aucune page n'est affichée : commence par action=ouvrir."
                val examen = runCommand(WebCommand(WebCommand.EXAMINER)) ?: return "L'examen a échoué."
                return "EXAMEN DE LA PAGE (éléments visibles, coordonnées en pixels) :\n$examen\n" +
                    "Utilise ces libellés pour cliquer (action=cliquer avec texte), ou clique aux " +
                    "coordonnées si un élément n'a pas de texte utile."
            }
            "ouvrir_produit" -> {
                if (!isPageOpen()) return "Aucune page affichée : commence par action=ouvrir."
                // Both patterns run on the same texte. A number within 1..size of the last list
                // wins; otherwise a ten-character token of capitals and digits becomes a product
                // URL. With a three-item list, "le 2" picks the second pair. "B00ABC1234" yields
                // number 0, which is out of range, so the token is used instead.
                val numero = Regex("\\d+").find(texte)?.value?.toIntOrNull()
                // Identifiant produit Amazon (10 caractères) donné directement.
                val asin = Regex("\\b[A-Z0-9]{10}\\b").find(texte)?.value
                val (titre, lien) = if (numero != null && numero in 1..derniereListe.size) {
                    derniereListe[numero - 1]
                } else {
                    if (asin == null) {
                        return "Produit inconnu : donne le numéro de la liste (1 à ${derniereListe.size}). " +
                            "Si aucune liste : action=extraire."
                    }
                    asin to "https://www.amazon.fr/dp/$asin"
                }
                // listeCompacte stores "" for products without a url, and that case is caught here
                // before navigation.
                if (lien.isBlank()) return "Pas de lien pour ce produit."
                val nav = runCommand(WebCommand("aller", lien)) ?: return "L'ouverture du produit a échoué."
                if (!nav.startsWith("OK")) return "L'ouverture du produit a échoué : $nav"
                // The product sheet is included only when it looks like a JSON object, and it is
                // cut to 3500 characters to bound the reply.
                val fiche = runCommand(WebCommand(WebCommand.FICHE))?.takeIf { it.startsWith("{") }
                val ficheTexte = fiche?.let { "FICHE (JSON) :\n${it.take(3500)}\n" } ?: ""
                return "Fiche du produit « $titre » ouverte à l'écran.\n" + ficheTexte +
                    "Décris-le brièvement (prix, points forts, avis). Si l'utilisateur confirme : " +
                    "action=ajouter_panier."
            }
            "taper", "cliquer", "defiler" -> {
                if (!isPageOpen()) {
                    return "Aucune page n'est affichée dans la visionneuse : commence par action=ouvrir avec une URL."
                }
                // defiler may run with an empty texte; taper and cliquer need one.
                if (action != "defiler" && texte.isEmpty()) {
                    return "Précise le texte : mots-clés à chercher, ou texte du lien/bouton."
                }
                // The action name itself is the command name, so these three actions map
                // one-to-one to page commands.
                val reponse = runCommand(WebCommand(action, texte))
                    ?: return "L'action a échoué sur la page affichée."
                // Replies are classified by prefix; any unrecognised reply is passed through
                // unchanged.
                return when {
                    reponse.startsWith("OK") ->
                        "Action réussie sur la page affichée ($action « $texte » : $reponse). La page " +
                            "affichée a changé : attends (action=attendre) puis action=lire pour décrire les " +
                            "résultats (titres, prix)."
                    reponse.startsWith("NO_INPUT") ->
                        "Aucun champ de saisie visible sur la page : fais action=examiner pour voir les " +
                            "éléments, ou défiler puis réessaie."
                    reponse.startsWith("NOT_FOUND") ->
                        "Aucun lien ni bouton nommé « $texte » sur la page. Fais action=examiner pour voir " +
                            "les libellés réels, ou action=defiler bas puis réessaie."
                    else -> reponse
                }
            }
            "ajouter_panier", "extraire", "fiche_produit", "lire_panier" -> Unit
            else -> return "Action inconnue : $action. Choisis ouvrir, attendre, chercher, taper, cliquer, " +
                "defiler, examiner ou lire."
        }

        // Panier en autonome : sans page affichée, ouvre le site demandé et attend son chargement.
        if (action == "lire_panier" && !isPageOpen()) {
            // A texte without "houra" falls back to the Amazon cart URL.
            val siteUrl = if (texte.contains("houra", true)) "https://www.houra.fr/" else "https://www.amazon.fr/cart"
            openPage(siteUrl)
            // Polls every 250 ms for up to 8000 ms (32 checks) until the page reports open, then
            // asks the page to wait 2.5 s more. If it never opens, the check below returns the
            // no-page message.
            var attendu = 0
            while (!isPageOpen() && attendu < 8000) {
                delay(250); attendu += 250
            }
            runCommand(WebCommand(WebCommand.ATTENDRE, "2500"))
        }
        if (!isPageOpen()) {
            return "Aucune page affichée : commence par action=ouvrir."
        }

        // Scripts des sites marchands : la réponse attendue est du JSON.
        val host = runCommand(WebCommand("hote")).orEmpty()
        val houra = host.contains("houra.fr")
        // Sur Amazon, le panier ne se lit que sur la page panier.
        if (action == "lire_panier" && host.contains("amazon.")) {
            // On an Amazon host, lire_panier first navigates to the cart page, whatever page was
            // showing.
            runCommand(WebCommand("aller", "https://www.amazon.fr/cart"))
        }
        // The action name is sent as the command. The page script picks its behaviour from the
        // host and answers SITE_NON_GERE when it has none.
        var resultat = runCommand(WebCommand(action, texte)) ?: return "L'action $action a échoué."
        if (resultat.startsWith("SITE_NON_GERE")) {
            return "Pas de script rapide pour ce site ($host) : utilise action=lire (texte visible) " +
                "ou action=examiner."
        }
        // Any reply that does not begin like a JSON object or array is treated as an extraction
        // error and shown raw.
        if (!resultat.startsWith("{") && !resultat.startsWith("[")) {
            return "L'extraction a échoué : $resultat"
        }
        return when (action) {
            "extraire" -> {
                // listeCompacte returns null for unparseable or empty arrays, and this branch then
                // suggests one retry.
                val courte = listeCompacte(resultat)
                    ?: return "Aucun produit trouvé sur la page affichée (la liste charge peut-être " +
                        "encore : réessaie action=extraire une fois)."
                "PRODUITS DE LA PAGE :\n$courte\n" + CONSIGNE_LISTE
            }
            "fiche_produit" -> {
                "FICHE PRODUIT (JSON) :\n${resultat.take(3500)}\n" +
                    "Décris le produit avec ses points forts, prix" +
                    (if (houra) ", allergènes s'il y en a" else ", avis") +
                    ". Demande confirmation avant action=ajouter_panier."
            }
            "ajouter_panier" -> ajouterAuPanier(resultat, houra)
            "lire_panier" -> {
                // A parse failure leaves obj null, so the closed-cart check below fails and the
                // raw result is shown.
                val obj = runCatching { LlmJson.instance.parseToJsonElement(resultat).jsonObject }.getOrNull()
                // On houra, "page":"ferme" means the cart panel did not open, so the header total
                // is reported instead; a missing total reads "inconnu".
                if (houra && obj?.textOf("page") == "ferme") {
                    val total = obj?.textOf("header_total_text") ?: "inconnu"
                    "Le panier Houra ne s'est pas ouvert. Total affiché en haut de page : $total."
                } else {
                    "PANIER (JSON) :\n${resultat.take(3500)}\n" +
                        "Informe l'utilisateur : articles, quantités, total. Le paiement reste manuel : " +
                        "ne clique JAMAIS « Passer la commande » ni « Commander »."
                }
            }
            else -> resultat
        }
    }

    // --- Outils spécialisés sites marchands -------------------------------

    private fun listeCompacte(json: String): String? {
        // Only a JSON array is accepted. An object, malformed text or an empty array gives null,
        // so callers can fall back to other replies.
        val res = runCatching { LlmJson.instance.parseToJsonElement(json).jsonArray }.getOrNull() ?: return null
        if (res.isEmpty()) return null
        val urls = mutableListOf<Pair<String, String>>()
        // Only the first ten elements are used. Elements that are not objects or lack a title are
        // left out of both the lines and the remembered list.
        val lignes = res.take(10).mapIndexedNotNull { i, el ->
            val o = el as? JsonObject ?: return@mapIndexedNotNull null
            val title = o.textOf("title") ?: return@mapIndexedNotNull null
            // Titles are cut to 90 characters in both the line and the remembered pair; a missing
            // url is stored as "".
            urls.add(title.take(90) to (o.textOf("url") ?: ""))
            // An object with title, brand, packaging, price_text, unit_price_text and rating gives
            // a line of the form "1. title (brand), packaging — price soit unit price — 4.5/5".
            // Absent optional fields add nothing, and a missing price_text reads "prix non
            // affiché".
            buildString {
                append("${i + 1}. ${title.take(90)}")
                o.textOf("brand")?.let { append(" ($it)") }
                o.textOf("packaging")?.let { append(", $it") }
                append(" — ${o.textOf("price_text") ?: "prix non affiché"}")
                o.textOf("unit_price_text")?.let { append(" soit $it") }
                // Only the exact string "false" marks a product as unavailable; a missing field
                // adds nothing.
                if (o.textOf("available") == "false") append(" — INDISPONIBLE")
                o.textOf("rating")?.let { append(" — $it/5") }
                o.textOf("reviews_count")?.let { append(" ($it avis)") }
                o.textOf("delivery_date")?.let { append(" — livraison $it") }
            }
        }
        // Mémorisés dans l'ordre affiché : « le 2 » → 2e entrée.
        derniereListe = urls
        // Lines are joined with newlines in list order, ready for the reply text.
        return lignes.joinToString("\n")
    }

    // Null input and any text that does not parse to a JSON object both give null, so callers can
    // chain textOf with ?. directly.
    private fun objet(json: String?): JsonObject? =
        if (json == null) null else runCatching { LlmJson.instance.parseToJsonElement(json).jsonObject }.getOrNull()

    // An ok field that is missing or not "true" counts as a refusal. The reason field selects one
    // of three replies, and an unknown reason is echoed in parentheses (empty when absent).
    private suspend fun ajouterAuPanier(resultat: String, houra: Boolean): String {
        val obj = objet(resultat)
        val ok = obj?.textOf("ok") == "true"
        if (!ok) {
            val raison = obj?.textOf("reason") ?: ""
            return when (raison) {
                "choose_variant" ->
                    "Une variante reste à choisir (couleur/taille) : fais action=capturer pour voir les " +
                        "choix et clique la bonne, puis réessaie action=ajouter_panier."
                "unavailable" -> "Produit indisponible : dis-le à l'utilisateur."
                else -> "Ajout refusé ($raison) : informe l'utilisateur."
            }
        }
        // quantity_before is stored in the field, so a later code_postal call resumes polling
        // against the same baseline; a missing or non-numeric value gives 0.
        dernierAjoutQuantite = objet(resultat)?.textOf("quantity_before")?.toIntOrNull() ?: 0
        // The saved postal code is passed along; null means no code is sent.
        return suivreAjout(dernierAjoutQuantite, codePostal(), houra)
    }

    /** Suit l'ajout jusqu'à son sort : constaté, code postal demandé… */
    private suspend fun suivreAjout(quantiteAvant: Int, cp: String?, houra: Boolean): String {
        // cpRestant holds the code still to send. It is cleared once the page reports
        // location_sent, so later polls send an empty code.
        var cpRestant = cp
        var etat: String? = null
        var message = ""
        // Toutes les 1,2 s, jusqu'à 5 essais, tant que l'état est inconnu ou en attente.
        for (essai in 1 until 6) {
            runCommand(WebCommand(WebCommand.ATTENDRE, "1200"))
            // The argument is "quantity|code", e.g. "2|75001", or "2|" once no code remains.
            val apres = objet(runCommand(WebCommand("apres_ajout", "$quantiteAvant|${cpRestant ?: ""}")))
            etat = apres?.textOf("state")
            message = apres?.textOf("message") ?: ""
            if (etat == "location_sent") { cpRestant = null; continue }
            if (etat == "location_required" || (etat != null && etat != "waiting")) break
        }
        // Only the houra flag turns these states into special replies; on other hosts the generic
        // "sent" reply is returned whatever the state.
        if (houra && etat == "location_required") {
            return "Houra a besoin du code postal de livraison (une seule fois, il sera retenu). " +
                "Demande simplement à voix haute : « Quel est votre code postal ? », puis " +
                "action=code_postal avec texte=les 5 chiffres. Ne propose PAS de se connecter (trop " +
                "compliqué à l'écran) sauf si l'utilisateur le demande."
        }
        if (houra && etat != "added") {
            return "Ajout envoyé mais pas encore constaté. Vérifie avec action=lire_panier."
        }
        // message is the page's own text for the final poll, or "" when it had none.
        return "Ajout au panier envoyé. $message Annonce-le à l'utilisateur, puis action=lire_panier " +
            "pour vérifier si besoin. NE JAMAIS cliquer « Passer la commande » ni « Commander » : " +
            "c'est à lui."
    }

    // string() gives "" for a missing key or a JSON null; textOf keeps null, so callers can tell
    // an absent field from an empty one.
    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: ""

    private fun JsonObject.textOf(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        /**
         * The name published in the spec, under which the model calls this tool.
         */
        const val TOOL_NAME = "page_web"
        private const val AMAZON_LOGIN =
            "https://www.amazon.fr/ap/signin?openid.pape.max_auth_age=0&openid.return_to=" +
                "https%3A%2F%2Fwww.amazon.fr%2F&openid.identity=http%3A%2F%2Fspecs.openid.net" +
                "%2Fauth%2F2.0%2Fidentifier_select&openid.assoc_handle=frflex&openid.mode=" +
                "checkid_setup&openid.claimed_id=http%3A%2F%2Fspecs.openid.net%2Fauth%2F2.0" +
                "%2Fidentifier_select&openid.ns=http%3A%2F%2Fspecs.openid.net%2Fauth%2F2.0"
        /**
         * Appended to every product-list reply, from both chercher and extraire, so the model
         * reads few items aloud and answers with ouvrir_produit by number.
         */
        const val CONSIGNE_LISTE =
            "L'utilisateur peut être âgé ou non voyant : lis AU PLUS 3 produits, en phrases courtes " +
                "(nom, quantité, prix), sans codes ni détails techniques, puis dis combien il y en a en " +
                "tout et demande lequel il veut (ou propose le moins cher). Il peut répondre « le 2 », " +
                "« le moins cher », « le bio »… : compare toi-même dans la liste puis " +
                "action=ouvrir_produit avec texte=le numéro."
    }
}
