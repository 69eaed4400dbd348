/*
 * When invoked as a no-argument callback, it stores its item in the shared editing state.
 */
package com.teldefen.hmr

import com.google.gson.JsonObject

internal class EditItemAction(
    private val o: JsonObject,
    private val editingState: androidx.compose.runtime.MutableState<JsonObject?>
) : Function0<Unit> {
    override fun invoke() {
        editingState.value = o
    }
}
