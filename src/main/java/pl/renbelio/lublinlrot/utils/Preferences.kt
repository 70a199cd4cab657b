/*
 * Wraps the app's private SharedPreferences file with string and boolean access, and stores the
 * articles list as Gson JSON under one key.
 */
package pl.renbelio.lublinlrot.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pl.renbelio.lublinlrot.models.Articles

/**
 * The app's one SharedPreferences file. The downloaded articles are cached there as JSON.
 */
class Preferences(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun has(key: String): Boolean {
        return preferences.contains(key)
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    /**
     * apply writes in the background, but later reads through the same file see the new value at
     * once.
     */
    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * The cached articles, or an empty list when nothing (or nothing readable) is cached.
     */
    fun getArticlesArray(): ArrayList<Articles> {
        val json = preferences.getString(ARTICLES_KEY, null) ?: return arrayListOf()
        return try {
            // The anonymous TypeToken keeps the ArrayList<Articles> element type, which Gson
            // cannot otherwise see at run time.
            gson.fromJson<ArrayList<Articles>>(json, object : TypeToken<ArrayList<Articles>>() {}.type)
                ?: arrayListOf()
        } catch (e: JsonParseException) {
            // Malformed JSON is treated like no cache rather than thrown to the caller.
            arrayListOf()
        }
    }

    fun putArticlesArray(array: ArrayList<Articles>) {
        preferences.edit().putString(ARTICLES_KEY, gson.toJson(array)).apply()
    }

    companion object {
        /**
         * The tests clear this file by the same name to remove the stored consent.
         */
        private const val PREFERENCES_NAME = "lublinlrot"
        private const val ARTICLES_KEY = "articles"
    }
}
