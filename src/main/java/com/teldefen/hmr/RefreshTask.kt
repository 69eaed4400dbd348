/*
 * Fetches the state document and publishes a copy to the view model, or records an error message
 * on a failed reply or exception.
 */
package com.teldefen.hmr

internal class RefreshTask(
    private val silent: Boolean,
    private val model: ErpViewModel,
) {
    suspend fun run() {
        if (!silent) model._loading.value = true
        try {
            val r = model.api.getState()
            if (r.ok && r.data != null) {
                model._state.value = r.data.deepCopy()
                model._error.value = null
            } else {
                model._error.value = r.message ?: "Could not load ERP data"
            }
        } catch (e: Exception) {
            model._error.value = e.message ?: "Network error"
        } finally {
            // Cleared even for silent runs, ending any loading flag already set.
            model._loading.value = false
        }
    }
}
