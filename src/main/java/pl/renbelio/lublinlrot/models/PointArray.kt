package pl.renbelio.lublinlrot.models

/**
 * One point of a category. desc is HTML, marker is a colour name, and user holds the
 * ';'-separated ids of the users who like the point.
 */
class PointArray(
    val id: Int? = null,
    val idCategory: Int? = null,
    val name: String? = null,
    val desc: String? = null,
    val banner: String? = null,
    val gallery: String? = null,
    val linkAddress: String? = null,
    val linkWww: String? = null,
    val linkEmail: String? = null,
    val linkPhone: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val marker: String? = null,
    val audioFile: String? = null,
    var user: String? = null
)
