package pl.renbelio.lublinlrot.models

/**
 * One image of a point's gallery.
 */
class Gallery(
    val id: Int? = null,
    val idPoint: Int? = null,
    val image: String? = null
)
