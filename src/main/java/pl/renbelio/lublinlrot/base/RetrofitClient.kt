/*
 * Retrofit description of the backend's POST endpoints: login, register and like send a JsonObject
 * body and return raw text, while articles and gallery return lists parsed by Gson. The companion
 * create builds the implementation for a base URL.
 */
package pl.renbelio.lublinlrot.base

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.ArrayList
import pl.renbelio.lublinlrot.models.Articles
import pl.renbelio.lublinlrot.models.Gallery
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RetrofitClient {

    /**
     * Each endpoint sends this literal header; the JsonObject body is serialized by the Gson
     * converter.
     */
    @Headers("Body: x-www-form-urlencoded")
    @POST("login")
    fun login(@Body body: JsonObject?): Call<String>

    @Headers("Body: x-www-form-urlencoded")
    @POST("articles")
    fun getArticles(): Call<ArrayList<Articles>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("gallery")
    fun getGallery(): Call<ArrayList<Gallery>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("register")
    fun register(@Body body: JsonObject?): Call<String>

    @Headers("Body: x-www-form-urlencoded")
    @POST("like")
    fun like(@Body body: JsonObject?): Call<String>

    companion object {

        fun create(url: String): RetrofitClient {

            // Lenient Gson tolerates slightly malformed JSON in responses.
            val gson = GsonBuilder()
                .setLenient()
                .create()

            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()

            return retrofit.create(RetrofitClient::class.java)
        }

    }

}
