/*
 * Plain weather snapshot holding integer readings, a numeric code and text description.
 */
package com.lanvovia.player.data.model

data class WeatherData(
    val temp: Int,
    val feels: Int,
    val humidity: Int,
    val wind: Int,
    val code: Int,
    val desc: String
)
