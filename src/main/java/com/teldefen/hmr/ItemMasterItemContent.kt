/*
 * Draws the header above an item list: a row of four buttons, a search field, an optional status
 * message and a result count. It holds no state of its own. Every value it reads or writes lives
 * in the MutableState holders passed to the constructor, so the caller sees changes to the query,
 * scanned code, add flag, viewed item and message. The import and export buttons only start the
 * given launchers and leave the results to the callbacks registered with them. The filtered list
 * is read only for its size, so the count shows whatever filtering the caller applied.
 */
package com.teldefen.hmr

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

internal class ItemMasterItemContent(
    private val filtered: List<JsonObject>,
    private val importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val vm: ErpViewModel,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val scannedState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val showAddState: MutableState<Boolean>,
    private val viewingState: MutableState<JsonObject?>,
    private val messageState: MutableState<String>
) {
    /**
     * Takes a LazyItemScope so it can be placed as one item of a lazy list, but the scope is never
     * used.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = remember(importLauncher) { {
                    // Only starts the launcher; the picked Uri goes to the callback registered
                    // with it, not to this code.
                    importLauncher.launch("text/*")
                } },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = { Text("Import") }
            )
            OutlinedButton(
                onClick = remember(context, vm) { {
                    val scanner = GmsBarcodeScanning.getClient(context)
                    // Only a success listener is attached, so a cancelled or failed scan changes
                    // no state.
                    val task = scanner.startScan()
                    // A scanned code becomes the search query; unknown codes open the add dialog
                    task.addOnSuccessListener { barcode ->
                        scannedState.value = barcode.rawValue ?: ""
                        queryState.value = scannedState.value
                        // A null result from findItem is the only sign that the code is unknown.
                        val item = vm.findItem(scannedState.value)
                        if (item == null) {
                            showAddState.value = true
                        } else {
                            // Known codes set the viewed item and a message instead of raising the
                            // add flag.
                            viewingState.value = item
                            messageState.value = "Item found"
                        }
                    }
                } },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = { Text("Scan") }
            )
            OutlinedButton(
                onClick = remember(exportLauncher) { {
                    // The string is the suggested file name; the CSV is written in the launcher's
                    // registered callback.
                    exportLauncher.launch("item_master.csv")
                } },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = { Text("Export") }
            )
            Button(
                onClick = remember { {
                    showAddState.value = true
                } },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp),
                content = { Text("Add") }
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        val query = queryState.value
        // Remembered without keys, so the text field gets the same callback on every
        // recomposition.
        val onQueryChange = remember { { it: String -> queryState.value = it } }
        val placeholder = @Composable { Text("Search name, SKU or barcode") }
        val leadingIcon = @Composable { Icon(Icons.Default.Search, null) }
        // The clear button appears only when the query has non-whitespace text; for example, a
        // query of two spaces shows no button even though the field is not empty.
        val trailingIcon = if (queryState.value.isNotBlank()) {
            @Composable {
                IconButton(onClick = {
                    queryState.value = ""
                }) {
                    Icon(Icons.Default.Close, null)
                }
            }
        } else {
            null
        }
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        // Blank messages hide this line; the scan success path sets "Item found", and nothing in
        // this class clears it.
        if (messageState.value.isNotBlank()) {
            Text(
                text = messageState.value,
                modifier = Modifier.padding(top = 6.dp),
                color = Primary,
                fontSize = 12.sp
            )
        }
        Text(
            text = "${filtered.size} results",
            modifier = Modifier.padding(vertical = 10.dp),
            color = Muted
        )
    }
}
