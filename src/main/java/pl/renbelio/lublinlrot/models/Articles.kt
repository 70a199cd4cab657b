package pl.renbelio.lublinlrot.models

/**
 * One category of points as the server sends it in the articles array; id is 15 to 18.
 */
class Articles(
    val id: Int? = null,
    val pointArray: ArrayList<PointArray>? = null
)
