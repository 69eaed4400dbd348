/*
 * When invoked as a no-argument callback, it stores its item in the shared deleting state.
 */
package com.teldefen.hmr

import com.google.gson.JsonObject

internal class DeleteItemAction(
    private val o: JsonObject,
    private val deletingState: androidx.compose.runtime.MutableState<JsonObject?>
) : Function0<Unit> {
    override fun invoke() {
        deletingState.value = o
    }
}
