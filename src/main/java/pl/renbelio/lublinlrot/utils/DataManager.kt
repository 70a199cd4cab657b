package pl.renbelio.lublinlrot.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import pl.renbelio.lublinlrot.CURRENTUSERID
import pl.renbelio.lublinlrot.RETROFIT_POST_URL
import pl.renbelio.lublinlrot.base.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

interface DataManagerCallback {
    fun onFinish()
}

interface LoginCallback {
    fun onSuccess(id: Int)
    fun incorrect(message: String)
    fun onError(message: String)
}

interface RegisterCallback {
    fun onSuccess()
    fun onError(message: String)
}

interface LikeCallback {
    fun onSuccess(like: String)
    fun onError(message: String)
}

/**
 * Talks to the app's server. The address is RETROFIT_POST_URL unless the system property
 * "lublinlrot.server.url" names another one. Every callback runs on the main thread: Retrofit
 * only hands responses to the main thread itself on a real device, so they are posted there.
 */
class DataManager(context: Context) {

    private val preferences = Preferences(context)
    private val client: RetrofitClient = RetrofitClient.create(serverUrl())
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Caches the downloaded articles. On any failure the last cache stays; onFinish is called
     * either way.
     */
    fun getArticlesData(callback: DataManagerCallback) {
        enqueue(client.getArticles(), { body ->
            if (body != null) preferences.putArticlesArray(body)
            callback.onFinish()
        }, { callback.onFinish() })
    }

    /**
     * Caches the downloaded gallery as JSON under "gallery"; onFinish is called either way.
     */
    fun getGalleryData(callback: DataManagerCallback) {
        enqueue(client.getGallery(), { body ->
            if (body != null) preferences.putString(GALLERY_KEY, Gson().toJson(body))
            callback.onFinish()
        }, { callback.onFinish() })
    }

    /**
     * The server answers the user id, or "incorrect" for a wrong e-mail or password.
     */
    fun login(callback: LoginCallback, email: String, password: String) {
        enqueue(client.login(credentials(email, password)), { body ->
            val text = body?.trim()
            val id = text?.toIntOrNull()
            when {
                id != null -> callback.onSuccess(id)
                text == INCORRECT -> callback.incorrect(MESSAGE_INCORRECT)
                else -> callback.onError(MESSAGE_SERVER_ERROR)
            }
        }, { callback.onError(MESSAGE_NO_CONNECTION) })
    }

    /**
     * The server answers "ok" for a new account, or "exists" when the e-mail is taken.
     */
    fun register(callback: RegisterCallback, email: String, password: String) {
        enqueue(client.register(credentials(email, password)), { body ->
            when (body?.trim()) {
                OK -> callback.onSuccess()
                EXISTS -> callback.onError(MESSAGE_EXISTS)
                else -> callback.onError(MESSAGE_SERVER_ERROR)
            }
        }, { callback.onError(MESSAGE_NO_CONNECTION) })
    }

    /**
     * Likes (like = true) or unlikes the point for CURRENTUSERID. The server answers the point's
     * new ';'-separated list of user ids, which may be empty.
     */
    fun like(callback: LikeCallback, idCategory: String, id: String, like: Boolean) {
        val body = JsonObject()
        body.addProperty("userId", CURRENTUSERID)
        body.addProperty("idCategory", idCategory)
        body.addProperty("id", id)
        body.addProperty("like", like)
        enqueue(client.like(body), { text ->
            if (text != null) callback.onSuccess(text.trim())
            else callback.onError(MESSAGE_SERVER_ERROR)
        }, { callback.onError(MESSAGE_NO_CONNECTION) })
    }

    private fun credentials(email: String, password: String): JsonObject {
        val body = JsonObject()
        body.addProperty("email", email)
        body.addProperty("password", password)
        return body
    }

    /**
     * Runs the call and hands its body (null on an error code) or its failure to the main thread.
     */
    private fun <T> enqueue(call: Call<T>, onAnswer: (T?) -> Unit, onFailure: () -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = if (response.isSuccessful) response.body() else null
                handler.post { onAnswer(body) }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                handler.post { onFailure() }
            }
        })
    }

    companion object {
        const val SERVER_URL_PROPERTY = "lublinlrot.server.url"
        private const val GALLERY_KEY = "gallery"

        private const val INCORRECT = "incorrect"
        private const val OK = "ok"
        private const val EXISTS = "exists"

        private const val MESSAGE_INCORRECT = "Nieprawidłowy email lub hasło"
        private const val MESSAGE_EXISTS = "Konto z tym adresem email już istnieje"
        private const val MESSAGE_SERVER_ERROR = "Błąd serwera"
        private const val MESSAGE_NO_CONNECTION = "Brak połączenia z serwerem"

        /**
         * Retrofit needs a base URL ending in '/'.
         */
        private fun serverUrl(): String {
            val url = System.getProperty(SERVER_URL_PROPERTY, RETROFIT_POST_URL)
            return if (url.endsWith("/")) url else "$url/"
        }
    }
}
