/*
 * Shared globals: the server base URL, mutable UPDATE and CURRENTUSERID flags, HTML wrapper
 * strings for WebView content, and the map's default center.
 */
package pl.renbelio.lublinlrot

import com.google.android.gms.maps.model.LatLng

const val RETROFIT_POST_URL = "http://203.0.113.10:8000/"
var UPDATE:Boolean = false
var CURRENTUSERID:Int? = null
/**
 * Opening markup whose style rule forces one line height, size, alignment, color and font onto
 * every element through !important.
 */
const val htmlStart = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'><style> *{line-height: 22px!important; font-size:16px!important; text-align: left!important; color: black!important; font-family: Montserrat, sans-serif; }</style></head><body>"
const val htmlEnd = "</body></html>"
val MAP_CENTER = LatLng(51.247274, 22.565311)
