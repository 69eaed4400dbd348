/*
 * Renders one item record as a card: a header row with the item's descriptive fields on the left
 * and stock and cost on the right, then a row of three equal-width buttons. Fields are read from
 * the JsonObject through s and d, and stock is looked up in the view model by the record's id.
 * Each button gets a click handler built from the record and one of the three MutableState holders
 * passed in by the caller.
 */
package com.teldefen.hmr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/**
 * The three state holders are owned by the caller; this class only passes them into the button
 * handlers.
 */
class ItemMasterCardContent(
    private val o: JsonObject,
    private val vm: ErpViewModel,
    private val viewing: MutableState<JsonObject?>,
    private val editing: MutableState<JsonObject?>,
    private val deleting: MutableState<JsonObject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(s(o, "name"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(s(o, "sku"), color = Primary, fontWeight = FontWeight.SemiBold)
                    Text("${s(o, "cat")} • ${s(o, "brand")} • ${s(o, "uom")}", color = Muted, fontSize = 12.sp)
                    // The barcode line appears only when the value is non-blank, so an empty or
                    // whitespace-only barcode takes no space.
                    if (s(o, "barcode").isNotBlank()) {
                        Text("BC: ${s(o, "barcode")}", color = Muted, fontSize = 11.sp)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    val id = s(o, "id")
                    // If stock is fractional, toInt drops the fraction toward zero, so 12.7 shows
                    // as 12.
                    Text("${vm.stock(id).toInt()} ${s(o, "uom")}", fontWeight = FontWeight.Bold)
                    // "%,.0f" rounds to whole units and adds grouping separators for the default
                    // locale, so 1234567.5 shows as "1,234,568".
                    Text("PKR ${"%,.0f".format(d(o, "cost"))}", fontSize = 12.sp)
                }
            } // end Row (header)
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button has weight 1f, so the three share the row width equally after the
                // 6dp gaps.
                OutlinedButton(ViewItemAction(o, viewing), Modifier.weight(1f)) { Text("View") }
                OutlinedButton(EditItemAction(o, editing), Modifier.weight(1f)) { Text("Edit") }
                OutlinedButton(DeleteItemAction(o, deleting), Modifier.weight(1f)) { Text("Delete") }
            } // end Row (actions)
        } // end Column
    } // end Composable fun ColumnScope.Content
} // end class ItemMasterCardContent
