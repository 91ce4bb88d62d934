/*
 * Holds a fixed, in-memory catalogue of RSS feed URLs grouped into titled categories, built once
 * when the object is first accessed. Two private helpers build URLs: one wraps a search term in a
 * Google News RSS search query, and the other inserts a slug into a fixed regional feed path. The
 * department category is generated from a name list through the first helper, so each name serves
 * as both display label and query. The default selection, the set of all URLs and the URL-to-name
 * lookup are all derived from the category list, so any edit to it flows through to them.
 */
package com.dortanex.android.ui

/** Catalogue RSS groupé par catégorie. */
object NewsCatalog {

    /**
     * Prefixes the term with "actualites " and form-encodes the whole phrase with URLEncoder in
     * UTF-8. Spaces become '+', and colons, apostrophes and accented letters become percent
     * escapes, so the query survives in the URL. For example, "Ain" gives q=actualites+Ain and
     * "site:mediapart.fr" gives q=actualites+site%3Amediapart.fr. The hl, gl and ceid parameters
     * stay constant, so every generated feed asks for French-language results for France.
     */
    private fun googleNews(territoire: String) =
        "https://news.google.com/rss/search?q=" +
            java.net.URLEncoder.encode("actualites $territoire", "UTF-8") + "&hl=fr&gl=FR&ceid=FR:fr"

    private fun actu(slug: String) = "https://actu.fr/$slug/rss.xml"

    /** 101 départements (96 métropole + 5 outre-mer), pour Google News. */
    private val DEPARTEMENT_NAMES = listOf(
        "Ain", "Aisne", "Allier", "Alpes-de-Haute-Provence", "Hautes-Alpes", "Alpes-Maritimes",
        "Ardèche", "Ardennes", "Ariège", "Aube", "Aude", "Aveyron", "Bouches-du-Rhône",
        "Calvados", "Cantal", "Charente", "Charente-Maritime", "Cher", "Corrèze", "Corse-du-Sud",
        "Haute-Corse", "Côte-d'Or", "Côtes-d'Armor", "Creuse", "Dordogne", "Doubs", "Drôme", "Eure",
        "Eure-et-Loir", "Finistère", "Gard", "Haute-Garonne", "Gers", "Gironde", "Hérault",
        "Ille-et-Vilaine", "Indre", "Indre-et-Loire", "Isère", "Jura", "Landes", "Loir-et-Cher",
        "Loire", "Haute-Loire", "Loire-Atlantique", "Loiret", "Lot", "Lot-et-Garonne", "Lozère",
        "Maine-et-Loire", "Manche", "Marne", "Haute-Marne", "Mayenne", "Meurthe-et-Moselle", "Meuse",
        "Morbihan", "Moselle", "Nièvre", "Nord", "Oise", "Orne", "Pas-de-Calais", "Puy-de-Dôme",
        "Pyrénées-Atlantiques", "Hautes-Pyrénées", "Pyrénées-Orientales", "Bas-Rhin", "Haut-Rhin",
        "Rhône", "Haute-Saône", "Saône-et-Loire", "Sarthe", "Savoie", "Haute-Savoie", "Paris",
        "Seine-Maritime", "Seine-et-Marne", "Yvelines", "Deux-Sèvres", "Somme", "Tarn",
        "Tarn-et-Garonne", "Var", "Vaucluse", "Vendée", "Vienne", "Haute-Vienne", "Vosges", "Yonne",
        "Territoire de Belfort", "Essonne", "Hauts-de-Seine", "Seine-Saint-Denis", "Val-de-Marne",
        "Val-d'Oise", "Guadeloupe", "Martinique", "Guyane", "La Réunion", "Mayotte",
    )

    /**
     * Order matters. The default-checked set is taken from first(), so whichever category comes
     * first is pre-selected, and an empty list would make first() throw at initialisation. The
     * lookup scans categories and feeds in declaration order and returns the name of the first
     * feed whose URL matches exactly. An unknown URL yields an empty string rather than null. If
     * two feeds shared a URL, the URL sets would keep one entry and the lookup would return the
     * earlier name. The lookup rebuilds the flattened list on every call, so its cost grows with
     * catalogue size, which includes one generated feed per department name.
     */
    val categories: List<NewsCategory> = listOf(
        NewsCategory(
            "Presse française",
            listOf(
                NewsFeed("Le Figaro", "https://www.lefigaro.fr/rss/figaro_actualites.xml"),
                NewsFeed("La Croix", "https://www.la-croix.com/feeds/rss/site.xml"),
                NewsFeed("JDD", "https://www.lejdd.fr/rss.xml"),
                NewsFeed("Valeurs actuelles", "https://www.valeursactuelles.com/feed"),
                NewsFeed("Causeur", "https://www.causeur.fr/feed"),
                NewsFeed("Marianne", "https://www.marianne.net/rss.xml"),
                NewsFeed("France-Soir", "https://www.francesoir.fr/rss.xml"),
                NewsFeed("Epoch Times France", "https://www.epochtimes.fr/feed"),
            ),
        ),
        NewsCategory(
            "TV / Radio / Tech",
            listOf(
                NewsFeed("CNews", "https://www.cnews.fr/rss.xml"),
                NewsFeed("Europe 1", "https://www.europe1.fr/rss.xml"),
                NewsFeed("TV Libertés", "https://tvl.fr/feed"),
                NewsFeed("01net", "https://www.01net.com/actualites/feed/"),
            ),
        ),
        NewsCategory(
            "Internationaux",
            listOf(
                NewsFeed("NTD (EN)", "https://www.ntd.com/feed"),
                NewsFeed("RT France", "https://francais.rt.com/rss"),
                NewsFeed("RT (EN)", "https://www.rt.com/rss/"),
                NewsFeed("Nexus", "https://www.nexus.fr/feed/"),
                NewsFeed("Boulevard Voltaire", "https://www.bvoltaire.fr/feed/"),
                NewsFeed("Riposte Laïque", "https://ripostelaique.com/feed"),
                NewsFeed("Résistance républicaine", "https://resistancerepublicaine.com/feed/"),
                NewsFeed("The Guardian UK", "https://www.theguardian.com/uk/rss"),
                NewsFeed("The Guardian Monde", "https://www.theguardian.com/world/rss"),
            ),
        ),
        NewsCategory(
            "Via Google News",
            listOf(
                NewsFeed("Mediapart", googleNews("site:mediapart.fr")),
                NewsFeed("Reuters", googleNews("site:reuters.com")),
                NewsFeed("AFP Factuel", googleNews("site:factuel.afp.com")),
            ),
        ),
        NewsCategory(
            "Presse américaine",
            listOf(
                NewsFeed("Fox News", "https://feeds.foxnews.com/foxnews/latest"),
                NewsFeed("New York Post", "https://nypost.com/news/feed/"),
                NewsFeed("Breitbart", "https://www.breitbart.com/feed/"),
                NewsFeed("The Daily Caller", "https://dailycaller.com/feed/"),
                NewsFeed("National Review", "https://www.nationalreview.com/feed/"),
                NewsFeed("Washington Examiner", "https://www.washingtonexaminer.com/feed/"),
                NewsFeed("The American Conservative", "https://www.theamericanconservative.com/rss/"),
                NewsFeed("The Free Press", "https://www.thefp.com/feed"),
            ),
        ),
        NewsCategory(
            "Régions (actu.fr)",
            listOf(
                NewsFeed("Auvergne-Rhône-Alpes", actu("auvergne-rhone-alpes")),
                NewsFeed("Bourgogne-Franche-Comté", actu("bourgogne-franche-comte")),
                NewsFeed("Bretagne", actu("bretagne")),
                NewsFeed("Centre-Val de Loire", actu("centre-val-de-loire")),
                NewsFeed("Corse", actu("corse")),
                NewsFeed("Grand Est", actu("grand-est")),
                NewsFeed("Hauts-de-France", actu("hauts-de-france")),
                NewsFeed("Île-de-France", actu("ile-de-france")),
                NewsFeed("Normandie", actu("normandie")),
                NewsFeed("Nouvelle-Aquitaine", actu("nouvelle-aquitaine")),
                NewsFeed("Occitanie", actu("occitanie")),
                NewsFeed("Pays de la Loire", actu("pays-de-la-loire")),
                NewsFeed("Provence-Alpes-Côte d'Azur", actu("provence-alpes-cote-d-azur")),
            ),
        ),
        NewsCategory(
            "Départements (Google News)",
            DEPARTEMENT_NAMES.map { NewsFeed(it, googleNews(it)) },
        ),
    )

    /** Les flux cochés par défaut (ceux de la première catégorie). */
    val defaultCheckedUrls: Set<String> = categories.first().feeds.map { it.url }.toSet()

    /** Toutes les URL du catalogue. */
    val catalogUrls: Set<String> = categories.flatMap { it.feeds }.map { it.url }.toSet()

    /** Nom convivial d'une URL (cherche dans le catalogue). */
    fun nameOf(url: String): String = categories.flatMap { it.feeds }.firstOrNull { it.url == url }?.name ?: ""
}
