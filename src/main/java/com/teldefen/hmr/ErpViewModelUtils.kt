@file:JvmName("ErpViewModelKt")

package com.teldefen.hmr

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Value of key k as a string, or "" when missing, null or not readable as a string; called as
// o.s(k) or s(o, k)
val s: JsonObject.(String) -> String = { k ->
    if (has(k) && !get(k).isJsonNull) try { get(k).asString } catch (_: Exception) { "" } else ""
}

// Value of key k as a double, or 0.0 when missing, null or not numeric; called as o.d(k) or d(o, k)
val d: JsonObject.(String) -> Double = { k ->
    if (has(k) && !get(k).isJsonNull) try { get(k).asDouble } catch (_: Exception) { 0.0 } else 0.0
}

/**
 * Unlike s and d, there is no null check; JsonNull or a non-numeric value falls to 0.0 through the
 * caught exception.
 */
fun JsonElement.asDoubleOrZero(): Double = try { asDouble } catch (_: Exception) { 0.0 }
