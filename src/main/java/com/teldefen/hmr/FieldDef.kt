/*
 * Holds plain data classes: a form field description, plus the bodies that the state endpoint
 * returns and accepts when loading and saving.
 */
package com.teldefen.hmr

import com.google.gson.JsonObject

// ── Data models ──────────────────────────────────────────────────────

data class FieldDef(
    val key: String,
    val label: String,
    val hint: String = "",
    val required: Boolean = false,
)

// Answers and body of api/state.php (ErpApi)
data class StateResponse(val ok: Boolean, val data: JsonObject?, val message: String?)

/**
 * Carries the complete state document, so a save replaces the whole thing.
 */
data class SaveRequest(val data: JsonObject)

data class SaveResponse(val ok: Boolean, val message: String?)
