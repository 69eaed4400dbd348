package com.teldefen.hmr

import com.google.gson.JsonObject

/**
 * Click handler that puts its item into viewingState to show it.
 */
internal class ViewItemAction(
    private val o: JsonObject,
    private val viewingState: androidx.compose.runtime.MutableState<JsonObject?>
) : Function0<Unit> {
    override fun invoke() {
        viewingState.value = o
    }
}
