package com.teldefen.hmr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.teldefen.hmr.stubs.StateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        val server = StateServer()

        @BeforeClass @JvmStatic fun pointAppAtServer() {
            System.setProperty("erp.baseUrl", server.baseUrl)
        }
    }

    /**
     * Resetting keeps edits, adds and deletes from leaking into the next test. Clearing nextCode
     * makes a scan in a later test end unanswered unless that test sets a code.
     */
    @After fun resetServer() {
        server.state = server.load()
        GmsBarcodeScanning.nextCode = null
    }

    /**
     * Matches substrings, so "results" finds "3 results" and a message prefix finds the full
     * message.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun logIn(username: String, password: String) {
        rule.onNodeWithText("Username").performTextReplacement(username)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Log in").performClick()
    }

    /**
     * Waits for the item screen's result count text as the sign that login finished.
     */
    private fun logInToItems() {
        logIn("admin", "admin123")
        waitFor("results")
    }

    /**
     * Restricts a text match to nodes inside a dialog, because texts such as "Delete" also appear
     * on the list cards.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun serverItems() = server.state!!.getAsJsonArray("items").map { it.asJsonObject }

    private fun waitForServer(check: () -> Boolean) = rule.waitUntil(10_000) { check() }

    // Answers the GetContent or CreateDocument launcher that the last click started
    private fun pick(file: File) {
        // The last click must have started a launcher. Its intent is answered with RESULT_OK and
        // the file uri, which the screen's launcher callback then reads or writes.
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The inactive user is expected to get the same message as a wrong password. The empty
     * password is caught by the screen before any login call.
     */
    @Test fun loginRefusesInactiveEmptyAndWrongThenListsItemsWithStock() {
        logIn("bilal", "gone123")
        waitFor("Invalid username or password")
        logIn("admin", "")
        waitFor("Enter username and password")
        logIn("admin", "wrong")
        waitFor("Invalid username or password")
        logInToItems()
        rule.onNodeWithText("3 results").assertExists()
        listOf("Power Cable 16mm" to "1200 M", "Battery 200Ah" to "12 PCS", "Antenna 900MHz, 17dBi" to "1 PCS").forEach { (name, stock) ->
            rule.onNodeWithText(name).assertExists()
            rule.onNodeWithText(stock).assertExists()
        }
    }

    /**
     * The clear control is found as a clickable node whose parent has the set-text action, and
     * clicking it must bring back all three results.
     */
    @Test fun searchNarrowsAndClearRestores() {
        logInToItems()
        rule.onNode(hasSetTextAction()).performTextReplacement("bat")
        rule.onNodeWithText("1 results").assertExists()
        rule.onNodeWithText("Power Cable 16mm").assertDoesNotExist()
        rule.onNode(hasClickAction() and hasParent(hasSetTextAction())).performClick()
        rule.onNodeWithText("3 results").assertExists()
    }

    /**
     * A code the state holds must open that item's view dialog. A code it lacks must open Add Item
     * with the code already in the Barcode field.
     */
    @Test fun scanOpensKnownItemOrAddsUnknownCode() {
        logInToItems()
        GmsBarcodeScanning.nextCode = "8964000100028"
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("Item found").assertExists()
        inDialog("Stock: 12 PCS").assertExists()
        inDialog("Close").performClick()
        GmsBarcodeScanning.nextCode = "5550001"
        rule.onNodeWithText("Scan").performClick()
        inDialog("Add Item").assertExists()
        inDialog("5550001").assertExists()
    }

    /**
     * The first Save, with SKU blank, must show the required message and keep the form open. After
     * SKU is filled, the new item and its opening stock in WH-01 are checked on the server.
     */
    @Test fun addRefusesMissingSkuThenSavesWithOpeningStock() {
        logInToItems()
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Item Name *").performTextReplacement("Generator 10kVA")
        rule.onNodeWithText("Opening Stock").performTextReplacement("5")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("SKU is required").assertExists()
        rule.onNodeWithText("SKU *").performTextReplacement("GEN-010")
        rule.onNodeWithText("Save").performClick()
        waitForServer { serverItems().any { s(it, "sku") == "GEN-010" } }
        val added = serverItems().single { s(it, "sku") == "GEN-010" }
        assertEquals(5.0, server.state!!.getAsJsonObject("stock").getAsJsonObject(s(added, "id")).get("WH-01").asDouble, 0.0)
    }

    @Test fun viewShowsFieldsAndStock() {
        logInToItems()
        rule.onAllNodesWithText("View")[0].performClick()
        inDialog("SKU: CBL-001").assertExists()
        inDialog("Stock: 1200 M").assertExists()
    }

    /**
     * Only Unit Cost changes on the second card, so stock is left out of the update and ITM-2's
     * stock in WH-02 must stay 2.
     */
    @Test fun editSavesChangedFieldAndKeepsStockLocations() {
        logInToItems()
        rule.onAllNodesWithText("Edit")[1].performClick()
        inDialog("BAT-200").assertExists()
        rule.onNodeWithText("Unit Cost").performTextReplacement("90000")
        rule.onNodeWithText("Save").performClick()
        waitForServer { serverItems().any { s(it, "id") == "ITM-2" && d(it, "cost") == 90000.0 } }
        waitFor("Updated")
        assertEquals(2.0, server.state!!.getAsJsonObject("stock").getAsJsonObject("ITM-2").get("WH-02").asDouble, 0.0)
    }

    /**
     * The third Delete opens the confirm dialog for ITM-3, and the dialog's own Delete confirms.
     * Both the item and its stock entry must then be gone.
     */
    @Test fun deleteDropsItemAndStock() {
        logInToItems()
        rule.onAllNodesWithText("Delete")[2].performClick()
        inDialog("Delete").performClick()
        waitForServer { serverItems().none { s(it, "id") == "ITM-3" } }
        assertTrue(server.state!!.getAsJsonObject("stock").get("ITM-3") == null)
        waitFor("2 results")
    }

    /**
     * The file holds a quoted name with doubled quotes, a quoted cost containing a comma, an SKU
     * already present and a row with an empty name. Only FIB-024 is expected to be added, with
     * 1,250.50 read as 1250.5.
     */
    @Test fun importAddsNewSkusOnly() {
        logInToItems()
        val file = File.createTempFile("items", ".csv").apply {
            writeText("SKU,Item Name,Category,Unit Cost,Min/Reorder\n" +
                "FIB-024,\"Fiber Cable \"\"24 Core\"\"\",Cables,\"1,250.50\",10\n" +
                "CBL-001,Power Cable again,Cables,1,1\n" +
                "PAT-001,,Cables,5,1\n")
        }
        rule.onNodeWithText("Import").performClick()
        pick(file)
        waitFor("1 item(s) imported")
        val fiber = serverItems().single { s(it, "sku") == "FIB-024" }
        assertEquals("Fiber Cable \"24 Core\"", s(fiber, "name"))
        assertEquals(1250.5, d(fiber, "cost"), 0.0)
        assertEquals(4, serverItems().size)
    }

    /**
     * Row 3 is the antenna, quoted for its comma, with numbers written as stored doubles such as
     * 32000.0. Importing the file back must add nothing, because every SKU already exists.
     */
    @Test fun exportWritesColumnsThatImportReadsBack() {
        logInToItems()
        val file = File.createTempFile("item_master", ".csv")
        rule.onNodeWithText("Export").performClick()
        pick(file)
        val lines = file.readLines()
        assertEquals("SKU,Item Name,Category,Brand,UoM,Barcode,Unit Cost,Min/Reorder,Status", lines[0])
        assertEquals("ANT-900,\"Antenna 900MHz, 17dBi\",RF,Kathrein,PCS,,32000.0,2.0,Active", lines[3])
        rule.onNodeWithText("Import").performClick()
        pick(file)
        waitFor("0 item(s) imported")
        assertEquals(3, serverItems().size)
    }
}
