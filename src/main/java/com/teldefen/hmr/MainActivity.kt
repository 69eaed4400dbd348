/*
 * Builds the Compose UI of the item master. The activity hosts ErpApp, which shows the login form
 * until the view model's user flow holds a user, and the item list screen after that. The list
 * screen reads the view model's state flow and filters items by a search text. It drives dialogs
 * through remembered holders (showAdd, viewing, editing, deleting): setting a holder opens its
 * dialog and clearing it closes the dialog. Add and Edit share ItemForm, which checks required
 * fields before passing trimmed values to saveRecord or updateRecord, whose callbacks post a
 * message. CSV import goes through csvRows into ImportItemsTask, and export writes itemsCsv into a
 * created document.
 */
package com.teldefen.hmr

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

val Primary = Color(0xFF1565C0)
val Muted = Color(0xFF6B7280)

// The item form of the Add and Edit dialogs
val itemFields = listOf(
    FieldDef("sku", "SKU", "e.g. CBL-001", required = true),
    FieldDef("name", "Item Name", "e.g. Power Cable 16mm", required = true),
    FieldDef("cat", "Category"),
    FieldDef("brand", "Brand"),
    FieldDef("uom", "UoM", "PCS"),
    FieldDef("barcode", "Barcode"),
    FieldDef("cost", "Unit Cost", "0"),
    FieldDef("min", "Min/Reorder", "0"),
    FieldDef("stock", "Opening Stock", "0"),
)

// Export columns, headed as ImportItemsTask reads them
val exportColumns = listOf(
    "SKU" to "sku", "Item Name" to "name", "Category" to "cat", "Brand" to "brand", "UoM" to "uom",
    "Barcode" to "barcode", "Unit Cost" to "cost", "Min/Reorder" to "min", "Status" to "status",
)

/**
 * The content is set once with a view model from viewModel(), which is scoped to this activity, so
 * the same ErpViewModel is kept across recomposition and configuration changes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { ErpApp(viewModel()) } } }
    }
}

/**
 * Switches screens on the user flow alone, so logging in or out recomposes to the other screen and
 * drops the remembered fields of the screen left behind.
 */
@Composable
fun ErpApp(vm: ErpViewModel) {
    val user by vm.user.collectAsState()
    if (user == null) LoginScreen(vm) else ItemMasterScreen(vm)
}

/**
 * The username, password and local message live in remembered state. The view model's error flow
 * is shown on its own line below them, so a load error and a login refusal can both be visible at
 * once.
 */
@Composable
fun LoginScreen(vm: ErpViewModel) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val error by vm.error.collectAsState()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("TeldeFen HMR", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Primary)
        Text("Item Master", color = Muted)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        // The blank check comes first, so no login call is made with an empty field. The username
        // is trimmed, but the password is sent exactly as typed.
        Button({
            if (username.isBlank() || password.isBlank()) message = "Enter username and password"
            else vm.login(username.trim(), password) { ok ->
                // With no state loaded there are no users to check; the error line says why
                message = if (ok || vm.state.value.entrySet().isEmpty()) "" else "Invalid username or password"
            }
        }, Modifier.fillMaxWidth()) { Text("Log in") }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * UI state is kept in MutableState holders rather than delegated vars, so the same holders can be
 * passed on to the header and card content.
 */
@Composable
fun ItemMasterScreen(vm: ErpViewModel) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val query = remember { mutableStateOf("") }
    val scanned = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val showAdd = remember { mutableStateOf(false) }
    val viewing = remember { mutableStateOf<JsonObject?>(null) }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val deleting = remember { mutableStateOf<JsonObject?>(null) }
    // Recomputed only when the state or the query text changes. An item matches when its name, SKU
    // or barcode contains the trimmed query, ignoring case, so an empty query matches every item;
    // for example " bat " matches "Battery 200Ah".
    val filtered = remember(state, query.value) {
        vm.arr("items").map { it.asJsonObject }
            .filter { o -> listOf("name", "sku", "barcode").any { s(o, it).contains(query.value.trim(), ignoreCase = true) } }
    }
    // The whole picked file is read as text, and a cancelled pick gives a null uri, so nothing
    // happens. The import runs in the view model's scope, which outlives this composition, and its
    // callback only sets the message, ignoring its first argument.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val text = uri?.let { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } }
        if (text != null) vm.viewModelScope.launch { ImportItemsTask(csvRows(text), { _, msg -> message.value = msg }, vm).run() }
    }
    // Returns early when the create dialog is cancelled. All items are exported, not just those
    // matching the search.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val items = vm.arr("items").map { it.asJsonObject }
        context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(itemsCsv(items)) }
        message.value = "${items.size} items exported"
    }
    // The returned content is invoked with the item scope inside the first list item, so the
    // header scrolls together with the cards.
    val header = ItemMasterItemContent(filtered, importLauncher, context, vm, exportLauncher, scanned, query, showAdd, viewing, message)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        item { header(this) }
        // contentType lets LazyColumn reuse card compositions across rows of the same kind.
        items(filtered, contentType = ItemMasterContentType) { o ->
            Card(Modifier.fillMaxWidth().padding(bottom = 10.dp)) { with(ItemMasterCardContent(o, vm, viewing, editing, deleting)) { Content() } }
        }
    }
    // The add form starts with only the barcode prefilled from scanned. Closing clears scanned, so
    // the next add starts blank. The dialog closes only when the save reports ok; the message is
    // set either way.
    if (showAdd.value) {
        val close = { showAdd.value = false; scanned.value = "" }
        ItemForm("Add Item", mapOf("barcode" to scanned.value), close) { fields ->
            vm.saveRecord("items", fields) { ok, msg -> message.value = msg; if (ok) close() }
        }
    }
    // Every form field is prefilled from the item. Stock comes from the view model's stock figure
    // as rendered by quantity, so 1200.0 shows as "1200".
    editing.value?.let { o ->
        val values = itemFields.associate { it.key to s(o, it.key) } + ("stock" to quantity(vm.stock(s(o, "id"))))
        // values is rebuilt on each recomposition, but ItemForm remembers its first initial map,
        // so later changes to this item do not reach a form that is already open.
        ItemForm("Edit Item", values, { editing.value = null }) { fields ->
            // Stock goes only when changed, as updateRecord puts all of it in one location
            vm.updateRecord("items", s(o, "id"), fields.filter { (k, v) -> k != "stock" || v != values["stock"] }) { ok, msg ->
                message.value = msg; if (ok) editing.value = null
            }
        }
    }
    viewing.value?.let { o ->
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            title = { Text(s(o, "name")) },
            text = {
                Column {
                    // dropLast(1) leaves out Opening Stock, the last of itemFields, because the
                    // current stock is shown on the next line instead.
                    itemFields.dropLast(1).forEach { Text("${it.label}: ${s(o, it.key)}") }
                    Text("Stock: ${quantity(vm.stock(s(o, "id")))} ${s(o, "uom")}", fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = { Button({ viewing.value = null }) { Text("Close") } },
        )
    }
    // The dialog is cleared before deleteItem is called, and the outcome is reported only through
    // the message.
    deleting.value?.let { o ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete item") },
            text = { Text("Delete ${s(o, "name")} (${s(o, "sku")}) with its stock and records?") },
            confirmButton = {
                Button({ deleting.value = null; vm.deleteItem(s(o, "id")) { _, msg -> message.value = msg } }) { Text("Delete") }
            },
            dismissButton = { OutlinedButton({ deleting.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Edits a snapshot map seeded once from initial. onSave builds its map from itemFields only, so
 * every field key is sent, untouched ones as empty strings, and extra keys in initial are never
 * sent.
 */
@Composable
fun ItemForm(title: String, initial: Map<String, String>, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    val values = remember { mutableStateMapOf<String, String>().apply { putAll(initial) } }
    var problem by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                itemFields.forEach { f ->
                    OutlinedTextField(values[f.key].orEmpty(), { values[f.key] = it }, Modifier.fillMaxWidth(),
                        label = { Text(if (f.required) "${f.label} *" else f.label) }, placeholder = { Text(f.hint) }, singleLine = true)
                }
                if (problem.isNotBlank()) Text(problem, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button({
                // Only the first missing required field is reported, in itemFields order, so with
                // both blank "SKU is required" shows first. The check uses isNullOrBlank, so a
                // field holding only spaces counts as missing.
                val missing = itemFields.firstOrNull { it.required && values[it.key].isNullOrBlank() }
                if (missing != null) problem = "${missing.label} is required"
                else onSave(itemFields.associate { it.key to values[it.key].orEmpty().trim() })
            }) { Text("Save") }
        },
        dismissButton = { OutlinedButton(onDismiss) { Text("Cancel") } },
    )
}

// 12.0 as "12", 2.5 as "2.5"
fun quantity(value: Double) = value.toString().removeSuffix(".0")

// Rows of a CSV text keyed by its first row; a double-quoted field may hold commas and doubled quotes
fun csvRows(text: String): List<Map<String, String>> {
    // Parsing works line by line, so a quoted field cannot span lines. Blank lines are dropped
    // before the header is taken.
    val lines = text.lines().filter { it.isNotBlank() }.map { line ->
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote adds one quote and skips the second, so "Fiber
                // Cable ""24 Core""" yields Fiber Cable "24 Core".
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                // A lone quote toggles quoting and is not kept, so a quoted part may also start in
                // the middle of a field.
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { fields += field.toString(); field.clear() }
                else -> field.append(c)
            }
            i++
        }
        // The last field is added after the loop, so "a,b" gives two fields and a trailing comma
        // gives an empty last field.
        fields + field.toString()
    }
    // Empty or all-blank text gives no rows. Header names are trimmed, but data fields are not.
    val headers = lines.firstOrNull()?.map { it.trim() } ?: return emptyList()
    // zip stops at the shorter list. Header "SKU,Name" with row "A" gives {SKU=A}, and extra
    // fields in a row are dropped. With a repeated header name, toMap keeps the later value.
    return lines.drop(1).map { headers.zip(it).toMap() }
}

/**
 * Writes the header from the first halves of exportColumns, then one row per item with columns in
 * the same order, newline-separated and ending with a newline.
 */
fun itemsCsv(items: List<JsonObject>): String {
    // A value is quoted only when it holds a comma or a quote, and inner quotes are doubled, which
    // csvRows undoes; Antenna 900MHz, 17dBi is written as "Antenna 900MHz, 17dBi".
    fun field(v: String) = if (v.contains(',') || v.contains('"')) "\"" + v.replace("\"", "\"\"") + "\"" else v
    val rows = items.map { o -> exportColumns.joinToString(",") { field(s(o, it.second)) } }
    return (listOf(exportColumns.joinToString(",") { it.first }) + rows).joinToString("\n", postfix = "\n")
}
