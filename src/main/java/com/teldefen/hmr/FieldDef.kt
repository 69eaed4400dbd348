package com.teldefen.hmr

// ── Data models ──────────────────────────────────────────────────────

data class FieldDef(
    val key: String,
    val label: String,
    val hint: String = "",
    val required: Boolean = false,
)
