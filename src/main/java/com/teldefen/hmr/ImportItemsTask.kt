/*
 * Merges parsed spreadsheet rows into the item list of a copy of the view model's state, saves
 * that copy to the server, and publishes it only when the server accepts it. Each row's values are
 * looked up by a display header or a lowercase key, and rows whose SKU is already present are
 * skipped. The outcome and a message always go to onDone, including on exceptions.
 */
package com.teldefen.hmr

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class ImportItemsTask(
    private val rows: List<Map<String, String>>,
    private val onDone: (Boolean, String) -> Unit,
    private val model: ErpViewModel,
) {
    suspend fun run() {
        try {
            if (rows.isEmpty()) { onDone(false, "No valid rows found"); return }
            // Edits a deep copy so the shared state stays unchanged unless the save succeeds.
            val root = model._state.value.deepCopy()
            val itemsArr = root.getAsJsonArray("items") ?: JsonArray().also { root.add("items", it) }
            var added = 0
            rows.forEach { row ->
                val sku = (row["SKU"] ?: row["sku"] ?: "").trim()
                val name = (row["Item Name"] ?: row["name"] ?: "").trim()
                if (sku.isBlank() || name.isBlank()) return@forEach
                // New items are appended to itemsArr, so a SKU repeated later in the same import
                // also counts as existing.
                val exists = itemsArr.any { it.asJsonObject.s("sku").equals(sku, ignoreCase = true) }
                if (!exists) {
                    val obj = JsonObject().apply {
                        // The last six digits of the clock plus the running count keep ids
                        // distinct within one run: millis 1712345678901 gives "ITM-678901-0", then
                        // "ITM-678901-1".
                        addProperty("id", "ITM-${System.currentTimeMillis().toString().takeLast(6)}-$added")
                        addProperty("sku", sku)
                        addProperty("name", name)
                        addProperty("cat", row["Category"] ?: row["cat"] ?: "")
                        addProperty("brand", row["Brand"] ?: row["brand"] ?: "")
                        addProperty("uom", row["UoM"] ?: row["uom"] ?: "PCS")
                        addProperty("barcode", row["Barcode"] ?: row["barcode"] ?: "")
                        // Thousands separators are stripped, so "1,250.50" becomes 1250.5, and
                        // unparsable text falls back to 0.0.
                        addProperty("cost", (row["Unit Cost"] ?: row["cost"] ?: "0").replace(",", "").toDoubleOrNull() ?: 0.0)
                        // A single "Min/Reorder" column feeds both min and reorder
                        addProperty("min", (row["Min/Reorder"] ?: row["min"] ?: "0").toDoubleOrNull() ?: 0.0)
                        addProperty("reorder", (row["Min/Reorder"] ?: row["reorder"] ?: "0").toDoubleOrNull() ?: 0.0)
                        addProperty("status", row["Status"] ?: row["status"] ?: "Active")
                    }
                    itemsArr.add(obj)
                    added++
                }
            }
            val resp = model.api.saveState(SaveRequest(root))
            if (resp.ok) {
                model._state.value = root
                onDone(true, "$added item(s) imported")
            } else onDone(false, resp.message ?: "Import failed")
        } catch (e: Exception) { onDone(false, e.message ?: "Import failed") }
    }
}
