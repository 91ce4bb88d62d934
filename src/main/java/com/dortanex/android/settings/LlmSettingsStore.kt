/*
 * Keeps the app's settings in one encrypted SharedPreferences file: the LLM provider setup, search
 * credentials, news sources, music genres, cloud app and token, postal code, weather city, UI
 * language and personality. Each load reads its keys and falls back to a default when a value is
 * missing or rejected. Each save first normalizes, trims or filters its input, then writes with
 * the asynchronous apply(). List settings are stored as JSON strings. exportJson dumps every
 * stored key with a type tag, and importJson replaces the whole file from such a dump with a
 * blocking commit.
 */
package com.dortanex.android.settings

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.MusicTool
import com.dortanex.core.Personalities
import com.dortanex.core.Personality
import com.dortanex.core.SearchSettings
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LlmSettingsStore(context: Context) {
  /**
   * Key names are encrypted with AES256-SIV, which is deterministic, so looking up by key name
   * still works. Values are encrypted with AES256-GCM under a master key held in the Android
   * Keystore.
   */
  private val preferences = EncryptedSharedPreferences.create(
    context,
    FILE_NAME,
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  fun load(): LlmRuntimeConfig {
    // A missing name, or one that matches no enum entry, falls back to OPENROUTER. The default
    // base URL and model are then taken from that fallback type.
    val type = preferences.getString(KEY_TYPE, null)
      ?.let { value -> LlmProviderType.entries.firstOrNull { it.name == value } }
      ?: LlmProviderType.OPENROUTER
    return LlmRuntimeConfig.create(
      type = type,
      baseUrl = preferences.getString(KEY_BASE_URL, null) ?: LlmRuntimeConfig.defaultBaseUrl(type),
      model = preferences.getString(KEY_MODEL, null) ?: LlmRuntimeConfig.defaultModel(type),
      temperature = preferences.getFloat(KEY_TEMPERATURE, 0.7f).toDouble(),
      apiKey = preferences.getString(KEY_API_KEY, null),
    )
  }

  fun save(config: LlmRuntimeConfig) {
    val normalized = config.normalized()
    preferences.edit()
      .putString(KEY_TYPE, normalized.type.name)
      .putString(KEY_BASE_URL, normalized.baseUrl)
      .putString(KEY_MODEL, normalized.model)
      .putFloat(KEY_TEMPERATURE, normalized.temperature.toFloat())
      .apply {
        // This apply is Kotlin's scope function on the Editor; only the trailing apply() writes.
        // Removing the key for an empty key means load later returns null rather than "".
        val apiKey = normalized.apiKey
        if (apiKey.isNullOrEmpty()) remove(KEY_API_KEY) else putString(KEY_API_KEY, apiKey)
      }
      .apply()
  }

  fun loadSearch(): SearchSettings {
    return SearchSettings(
      endpoint = preferences.getString(KEY_SEARCH_ENDPOINT, null) ?: "https://search.vocalia.example/web_search.php",
      login = preferences.getString(KEY_SEARCH_LOGIN, null) ?: "",
      password = preferences.getString(KEY_SEARCH_PASSWORD, null) ?: "",
    ).normalized()
  }

  fun saveSearch(settings: SearchSettings) {
    val normalized = settings.normalized()
    preferences.edit()
      .putString(KEY_SEARCH_ENDPOINT, normalized.endpoint)
      .putString(KEY_SEARCH_LOGIN, normalized.login)
      .putString(KEY_SEARCH_PASSWORD, normalized.password)
      .apply()
  }

  fun loadNewsSources(): List<Pair<String, String>> {
    val raw = preferences.getString(KEY_NEWS_SOURCES, null) ?: ""
    if (raw.isBlank()) return emptyList()
    // runCatching covers the whole parse, so one malformed element empties the entire list. For
    // example, [{"url":"x"},{"name":"a"}] yields only ("", "x"), because entries with a blank url
    // are dropped.
    return runCatching {
      Json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
        val obj = element.jsonObject
        val url = obj["url"]?.jsonPrimitive?.contentOrNull ?: ""
        if (url.isBlank()) null else (obj["name"]?.jsonPrimitive?.contentOrNull ?: "") to url
      }
    }.getOrDefault(emptyList())
  }

  fun saveNewsSources(sources: List<Pair<String, String>>) {
    // Blank URLs and duplicates are written as given; the blank ones are only filtered out on
    // load.
    val json = JsonArray(sources.map { (name, url) -> buildJsonObject {
      put("name", name)
      put("url", url)
    } })
    preferences.edit().putString(KEY_NEWS_SOURCES, json.toString()).apply()
  }

  fun loadMusicGenres(): List<String> {
    val raw = preferences.getString(KEY_MUSIC_GENRES, null) ?: ""
    if (raw.isBlank()) return emptyList()
    return runCatching {
      // A null element is dropped. An object element makes jsonPrimitive throw, which empties the
      // result. Genres that are not in MusicTool.GENRES are dropped on both load and save.
      Json.parseToJsonElement(raw).jsonArray
        .mapNotNull { it.jsonPrimitive.contentOrNull }
        .filter { it in MusicTool.GENRES }
    }.getOrDefault(emptyList())
  }

  fun saveMusicGenres(genres: List<String>) {
    val json = JsonArray(genres.filter { it in MusicTool.GENRES }.map { JsonPrimitive(it) })
    preferences.edit().putString(KEY_MUSIC_GENRES, json.toString()).apply()
  }

  fun loadCloudApp(): String = preferences.getString(KEY_CLOUD_APP, null) ?: ""

  fun saveCloudApp(app: String) {
    preferences.edit().putString(KEY_CLOUD_APP, app.trim()).apply()
  }

  // Jeton stocké chiffré (EncryptedSharedPreferences). On ne garde que les jetons pa_.
  fun loadCloudToken(): String? {
    return preferences.getString(KEY_CLOUD_TOKEN, null)?.takeIf { it.startsWith("pa_") }
  }

  fun saveCloudToken(token: String?) {
    // Putting a null string removes the key, so a token without the prefix erases any stored
    // token.
    preferences.edit().putString(KEY_CLOUD_TOKEN, token?.takeIf { it.startsWith("pa_") }).apply()
  }

  fun loadDeliveryPostalCode(): String = preferences.getString(KEY_DELIVERY_POSTAL_CODE, null) ?: ""

  fun saveDeliveryPostalCode(code: String) {
    preferences.edit().putString(KEY_DELIVERY_POSTAL_CODE, code.trim()).apply()
  }

  fun loadWeatherCity(): String = preferences.getString(KEY_WEATHER_CITY, null) ?: ""

  fun saveWeatherCity(city: String) {
    preferences.edit().putString(KEY_WEATHER_CITY, city.trim()).apply()
  }

  // Langue de l'interface : "fr" ou "en" ; défaut FR.
  fun loadLanguage(): String {
    // Any stored value other than the two codes reads back as "fr".
    return preferences.getString(KEY_LANGUAGE, null)?.takeIf { it == "fr" || it == "en" } ?: "fr"
  }

  fun saveLanguage(language: String) {
    // Any other code is ignored silently, and the previous language stays.
    if (language == "fr" || language == "en") {
      preferences.edit().putString(KEY_LANGUAGE, language).apply()
    }
  }

  fun loadPersonality(): Personality? {
    val id = preferences.getString(KEY_PERSONALITY, null)
    return Personalities.byId(id)
  }

  fun savePersonality(persona: Personality) {
    preferences.edit().putString(KEY_PERSONALITY, persona.id).apply()
  }

  fun clear() {
    // Removes every key in the file, credentials included.
    preferences.edit().clear().apply()
  }

  // --- Export / import de tous les réglages. ---

  // Sérialise toutes les préférences (paires clé-valeur typées) dans un JSON lisible.
  fun exportJson(): String {
    val values = buildJsonObject {
      // Sorting gives a stable key order in the output. Values of any other type become null in
      // the when expression and are skipped by continue.
      for ((key, value) in preferences.all.toSortedMap()) {
        val entry = when (value) {
          is String -> "s" to JsonPrimitive(value)
          is Boolean -> "b" to JsonPrimitive(value)
          is Float -> "f" to JsonPrimitive(value)
          is Int -> "i" to JsonPrimitive(value)
          is Long -> "l" to JsonPrimitive(value)
          is Set<*> -> "set" to JsonArray(value.filterIsInstance<String>().sorted().map { JsonPrimitive(it) })
          else -> null
        } ?: continue
        put(key, buildJsonObject {
          put("t", entry.first)
          put("v", entry.second)
        })
      }
    }
    val root = buildJsonObject {
      put("format", EXPORT_FORMAT)
      put("version", 1)
      // importJson reads neither exported_at nor version.
      put("exported_at", OffsetDateTime.now().toString())
      put("values", values)
    }
    return Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), root)
  }

  // Restaure un export. Remplace tous les réglages par ceux du fichier. Lève si le fichier
  // n'est pas un export valide. Renvoie le nombre de réglages importés.
  fun importJson(text: String): Int {
    // Both a JSON syntax error and a root that is not an object become IllegalArgumentException.
    val root = runCatching { Json.parseToJsonElement(text).jsonObject }
      .getOrElse { throw IllegalArgumentException("Fichier illisible (JSON attendu)") }
    val format = root["format"]?.jsonPrimitive?.contentOrNull
    if (format != EXPORT_FORMAT) {
      throw IllegalArgumentException("Ce fichier n'est pas un export de réglages Vocalia")
    }
    val values = root["values"]?.jsonObject ?: throw IllegalArgumentException("Export vide ou incomplet")
    // SharedPreferences runs clear() before the puts when the edit is committed, so keys absent
    // from the file are erased. If an exception is thrown before commit, nothing is changed.
    val editor = preferences.edit().clear()
    var imported = 0
    for ((key, wrapped) in values) {
      val obj = wrapped.jsonObject
      val v = obj["v"] ?: continue
      // A tag or value that cannot be read hits continue and is not counted. For example,
      // {"t":"i","v":"abc"} is skipped, and "b" accepts only exactly "true" or "false".
      when (obj["t"]?.jsonPrimitive?.contentOrNull) {
        "s" -> editor.putString(key, v.jsonPrimitive.contentOrNull ?: continue)
        "b" -> editor.putBoolean(key, v.jsonPrimitive.contentOrNull?.toBooleanStrictOrNull() ?: continue)
        "f" -> editor.putFloat(key, v.jsonPrimitive.contentOrNull?.toFloatOrNull() ?: continue)
        "i" -> editor.putInt(key, v.jsonPrimitive.contentOrNull?.toIntOrNull() ?: continue)
        "l" -> editor.putLong(key, v.jsonPrimitive.contentOrNull?.toLongOrNull() ?: continue)
        "set" -> editor.putStringSet(key, v.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet())
        else -> continue
      }
      imported++
    }
    // commit() blocks and returns success, so a failed write can be raised instead of being lost
    // as it would be with apply().
    if (!editor.commit()) throw IllegalStateException("Enregistrement des réglages impossible")
    return imported
  }

  /**
   * These strings are the stored key names. Renaming one orphans existing values and makes earlier
   * exports restore under the old name.
   */
  private companion object {
    const val FILE_NAME = "dortanex_llm_settings"
    const val KEY_TYPE = "type"
    const val KEY_BASE_URL = "base_url"
    const val KEY_MODEL = "model"
    const val KEY_TEMPERATURE = "temperature"
    const val KEY_API_KEY = "api_key"
    const val KEY_SEARCH_ENDPOINT = "search_endpoint"
    const val KEY_SEARCH_LOGIN = "search_login"
    const val KEY_SEARCH_PASSWORD = "search_password"
    const val KEY_PERSONALITY = "personality_id"
    const val KEY_NEWS_SOURCES = "news_sources"
    const val KEY_MUSIC_GENRES = "music_genres"
    const val KEY_CLOUD_APP = "cloud_app"
    const val KEY_CLOUD_TOKEN = "cloud_token"
    const val KEY_DELIVERY_POSTAL_CODE = "delivery_postal_code"
    const val KEY_WEATHER_CITY = "weather_city"
    const val KEY_LANGUAGE = "ui_language"
    const val EXPORT_FORMAT = "vocalia-settings"
  }
}
