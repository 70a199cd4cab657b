/*
 * A small working replacement of the app's server (RETROFIT_POST_URL), for runs and tests here,
 * where the real one can't be had. It answers what RetrofitClient declares: POST login, register,
 * articles, gallery and like. Accounts live in memory; articles and gallery come from the
 * class-path resource /stubserver/data.json, and likes change the served articles. It also answers
 * GET .../directions/json like the Google Directions API, with a straight walking route.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class AppServer(port: Int = 0) {

    private class Account(val password: String, val id: Int)

    private class BadRequest(message: String) : Exception(message)

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val accounts = HashMap<String, Account>()
    private var nextId = 1
    private val articles: JsonArray
    private val gallery: JsonArray

    val url: String = "http://127.0.0.1:${server.address.port}/"

    init {
        val stream = AppServer::class.java.getResourceAsStream("/stubserver/data.json")
            ?: throw IllegalStateException("/stubserver/data.json is not on the class path")
        val data = stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonObject
        articles = data.getAsJsonArray("articles")
        gallery = data.getAsJsonArray("gallery")
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): AppServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "GET" && path.endsWith("directions/json")) {
                send(exchange, 200, directions(exchange.requestURI.rawQuery).toString(), JSON)
                return
            }
            if (exchange.requestMethod != "POST") {
                send(exchange, 405, "method not allowed", TEXT)
                return
            }
            val body = exchange.requestBody.reader(Charsets.UTF_8).use { it.readText() }
            when (path.trimEnd('/').substringAfterLast('/')) {
                "articles" -> send(exchange, 200, articles.toString(), JSON)
                "gallery" -> send(exchange, 200, gallery.toString(), JSON)
                "login" -> send(exchange, 200, login(parse(body)), TEXT)
                "register" -> send(exchange, 200, register(parse(body)), TEXT)
                "like" -> send(exchange, 200, like(parse(body)), TEXT)
                else -> send(exchange, 404, "not found", TEXT)
            }
        } catch (e: BadRequest) {
            send(exchange, 400, e.message ?: "bad request", TEXT)
        } catch (e: Exception) {
            send(exchange, 500, e.toString(), TEXT)
        } finally {
            exchange.close()
        }
    }

    // ------------------------------------------------------------------ app API

    /** The user id, or "incorrect" for an unknown e-mail or a wrong password. */
    private fun login(body: JsonObject): String {
        val account = accounts[text(body, "email").lowercase(Locale.ROOT)]
        return if (account != null && account.password == text(body, "password")) "${account.id}" else "incorrect"
    }

    /** "ok" for a new account, "exists" when the e-mail is taken. */
    private fun register(body: JsonObject): String {
        val email = text(body, "email").lowercase(Locale.ROOT)
        val password = text(body, "password")
        if (accounts.containsKey(email)) return "exists"
        accounts[email] = Account(password, nextId++)
        return "ok"
    }

    /** Adds or removes userId in the point's ';'-separated user list and answers the new list. */
    private fun like(body: JsonObject): String {
        val userId = number(body, "userId")
        val idCategory = number(body, "idCategory")
        val id = number(body, "id")
        val like = body.get("like")
        if (like !is JsonPrimitive || !like.isBoolean) throw BadRequest("like must be true or false")
        val point = articles.map { it.asJsonObject }
            .filter { it.get("id")?.asInt == idCategory }
            .flatMap { it.getAsJsonArray("pointArray")?.map { p -> p.asJsonObject } ?: emptyList() }
            .firstOrNull { it.get("id")?.asInt == id }
            ?: throw BadRequest("no point $id in category $idCategory")
        val old = point.get("user")
        val users = (if (old is JsonPrimitive) old.asString else "")
            .split(';').filter { it.isNotEmpty() }.distinct().toMutableList()
        users.remove("$userId")
        if (like.asBoolean) users.add("$userId")
        val list = users.joinToString(";")
        point.addProperty("user", list)
        return list
    }

    // ------------------------------------------------------------------ directions

    private fun directions(query: String?): JsonObject {
        val params = (query ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val origin = latLng(params["origin"])
        // Only a "lat,lng" pair is read for origin and destination, and anything else gives
        // INVALID_REQUEST, unlike the Google Directions API, which also takes addresses and place
        // IDs and geocodes them. No other query parameter is read, so no key is checked and a mode
        // such as driving still gets the walking timing.
        val destination = latLng(params["destination"])
        val result = JsonObject()
        val routes = JsonArray()
        result.add("routes", routes)
        if (origin == null || destination == null) {
            result.addProperty("status", "INVALID_REQUEST")
            return result
        }
        val metres = haversine(origin, destination).roundToInt()
        val seconds = (metres / WALKING_METRES_PER_SECOND).roundToInt()
        val minutes = maxOf(1, (seconds / 60.0).roundToInt())

        val distance = JsonObject()
        distance.addProperty("text", if (metres < 1000) "$metres m" else String.format(Locale.US, "%.1f km", metres / 1000.0))
        distance.addProperty("value", metres)
        val duration = JsonObject()
        duration.addProperty("text", if (minutes < 60) "$minutes min" else "${minutes / 60} h ${minutes % 60} min")
        duration.addProperty("value", seconds)
        // Each leg here holds only distance and duration, while legs from the Google Directions
        // API also carry steps, start and end addresses and start and end locations. The route
        // gets no summary or bounds either.
        val leg = JsonObject()
        leg.add("distance", distance)
        leg.add("duration", duration)
        val legs = JsonArray()
        legs.add(leg)
        val polyline = JsonObject()
        polyline.addProperty("points", encodePolyline(listOf(origin, destination)))
        val route = JsonObject()
        route.add("overview_polyline", polyline)
        route.add("legs", legs)
        routes.add(route)
        result.addProperty("status", "OK")
        return result
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val EARTH_RADIUS_METRES = 6371008.8
        private const val WALKING_METRES_PER_SECOND = 5000.0 / 3600.0

        private fun send(exchange: HttpExchange, code: Int, text: String, type: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }

        private fun parse(body: String): JsonObject {
            val element = try {
                JsonParser.parseString(body)
            } catch (e: JsonParseException) {
                throw BadRequest("malformed JSON")
            }
            if (!element.isJsonObject) throw BadRequest("a JSON object is expected")
            return element.asJsonObject
        }

        private fun text(body: JsonObject, name: String): String {
            val value = body.get(name)
            if (value !is JsonPrimitive || !value.isString || value.asString.isEmpty()) throw BadRequest("$name is missing")
            return value.asString
        }

        /** A number, or a string holding one ("15" as the app sends ids). */
        private fun number(body: JsonObject, name: String): Int {
            val value = body.get(name)
            return (if (value is JsonPrimitive) value.asString.trim().toIntOrNull() else null)
                ?: throw BadRequest("$name must be a whole number")
        }

        /** "51.25,22.57" (spaces allowed) to a latitude/longitude pair, or null. */
        private fun latLng(value: String?): Pair<Double, Double>? {
            val parts = value?.split(',')?.map { it.trim().toDoubleOrNull() } ?: return null
            if (parts.size != 2) return null
            val lat = parts[0] ?: return null
            val lng = parts[1] ?: return null
            return if (lat in -90.0..90.0 && lng in -180.0..180.0) Pair(lat, lng) else null
        }

        private fun haversine(from: Pair<Double, Double>, to: Pair<Double, Double>): Double {
            val lat1 = Math.toRadians(from.first)
            val lat2 = Math.toRadians(to.first)
            val dLat = lat2 - lat1
            val dLng = Math.toRadians(to.second - from.second)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * EARTH_RADIUS_METRES * asin(sqrt(a))
        }

        /** Google's encoded polyline format at 1e5 precision. */
        fun encodePolyline(points: List<Pair<Double, Double>>): String {
            val out = StringBuilder()
            var lastLat = 0L
            var lastLng = 0L
            for ((lat, lng) in points) {
                val latE5 = (lat * 1e5).roundToLong()
                val lngE5 = (lng * 1e5).roundToLong()
                encodeValue(latE5 - lastLat, out)
                encodeValue(lngE5 - lastLng, out)
                lastLat = latE5
                lastLng = lngE5
            }
            return out.toString()
        }

        private fun encodeValue(delta: Long, out: StringBuilder) {
            var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (value >= 0x20) {
                out.append(((0x20L or (value and 0x1fL)) + 63).toInt().toChar())
                value = value shr 5
            }
            out.append((value + 63).toInt().toChar())
        }
    }
}

fun main(args: Array<String>) {
    val server = AppServer(args.firstOrNull()?.toIntOrNull() ?: 8000).start()
    println(server.url)
}
