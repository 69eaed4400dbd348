@file:JvmName("ErpViewModelKt")

package com.teldefen.hmr

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Value of key k as a string, or "" when missing, null or not readable as a string
fun JsonObject.s(k: String): String =
    if (has(k) && !get(k).isJsonNull) try { get(k).asString } catch (_: Exception) { "" } else ""

// Value of key k as a double, or 0.0 when missing, null or not numeric
fun JsonObject.d(k: String): Double =
    if (has(k) && !get(k).isJsonNull) try { get(k).asDouble } catch (_: Exception) { 0.0 } else 0.0

/**
 * Unlike s and d, there is no null check; JsonNull or a non-numeric value falls to 0.0 through the
 * caught exception.
 */
fun JsonElement.asDoubleOrZero(): Double = try { asDouble } catch (_: Exception) { 0.0 }
