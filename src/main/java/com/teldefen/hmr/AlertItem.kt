/*
 * Holds one alert's title, detail, level and time, defaulting time to "Now".
 */
package com.teldefen.hmr

data class AlertItem(val title: String, val detail: String, val level: String, val time: String = "Now")
