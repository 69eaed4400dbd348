/*
 * Tests ErpViewModel under Robolectric against a StateServer started fresh for each test and
 * reached through the erp.baseUrl system property. View model calls answer through callbacks or
 * flows, so each helper starts the call and then idles the main looper in until() until a value
 * has been set. Assertions check both the view model and the state the server holds. The tests
 * also change that state directly to stand for other writers or a refused save.
 */
package com.teldefen.hmr

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teldefen.hmr.stubs.StateServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErpViewModelTest {
    private lateinit var server: StateServer

    /**
     * The property is set before the test builds its view model, so the first load goes to this
     * server.
     */
    @Before fun startServer() {
        server = StateServer()
        System.setProperty("erp.baseUrl", server.baseUrl)
    }

    @After fun stopServer() = server.stop()

    // Runs the main looper until the server's answer has been handled
    private fun until(done: () -> Boolean) {
        // Ten-second limit. The 5 ms sleep gives the server thread time to answer between looper
        // runs.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The tests treat loading turning false as the end of the first fetch.
     */
    private fun loaded() = ErpViewModel().also { vm -> until { !vm.loading.value } }

    /**
     * result stays null until the callback runs, so the wait ends only once login has answered.
     */
    private fun login(vm: ErpViewModel, username: String, password: String): Boolean {
        var result: Boolean? = null
        vm.login(username, password) { result = it }
        until { result != null }
        return result!!
    }

    /**
     * Turns any (ok, message) callback call into a returned pair, as in answer {
     * vm.changePassword(p, it) }.
     */
    private fun answer(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        call { ok, message -> result = ok to message }
        until { result != null }
        return result!!
    }

    /**
     * Reads the per-location stock object the server holds for an item, such as {"WH-01": 7}.
     */
    private fun serverStock(itemId: String) = server.state!!.getAsJsonObject("stock").getAsJsonObject(itemId)

    /**
     * With state null the server answers ok false, and that message must become the error while
     * the three items stay. After the server stops, a refresh cannot connect; the error text must
     * change, but the items must still be kept.
     */
    @Test fun refreshKeepsStateOnRefusalAndUnreachableServer() {
        val vm = loaded()
        assertEquals(3, vm.arr("items").size())
        assertNull(vm.error.value)
        server.state = null
        vm.refresh()
        until { vm.error.value != null }
        assertEquals("No ERP state saved yet", vm.error.value)
        assertEquals(3, vm.arr("items").size())
        server.stop()
        vm.refresh()
        until { vm.error.value != "No ERP state saved yet" }
        assertEquals(3, vm.arr("items").size())
    }

    /**
     * The server state is changed behind the view model. Advancing the looper 15 seconds while
     * logged in is expected to bring in the fourth item without an explicit refresh.
     */
    @Test fun pollBringsServerChangesWhileLoggedIn() {
        val vm = loaded()
        assertTrue(login(vm, "admin", "admin123"))
        server.state = server.load().apply { getAsJsonArray("items").add(JsonObject().apply { addProperty("id", "ITM-9") }) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until { vm.arr("items").size() == 4 }
    }

    /**
     * The expected Value of 1,800 matches stock times cost (2×100 + 10×10) plus asset values (1000
     * + 500). Low Stock 1 matches I1 holding 2 against a min of 5, and PM Due 2 matches the Due
     * and Overdue schedules.
     */
    @Test fun dashboardCountsMadeState() {
        server.state = JsonParser.parseString("""{
            "items": [{"id": "I1", "min": 5, "cost": 100}, {"id": "I2", "min": 1, "cost": 10}],
            "stock": {"I1": {"W": 2}, "I2": {"W": 10}},
            "assets": [{"id": "A1", "status": "Installed", "value": 1000}, {"id": "A2", "value": 500}, {"id": "A3", "assetId": "A3"}],
            "installations": [{"assetId": "A3"}, {"site": "S1"}],
            "workOrders": [{"status": "Open"}, {"status": "Completed"}, {"status": "Closed"}],
            "maintenanceSchedules": [{"status": "Due"}, {"status": "Overdue"}, {"status": "Done"}],
            "maintenanceHistory": [{"fault": "Rectifier"}, {"fault": ""}],
            "warrantyClaims": [{"status": "Open"}, {"status": "Closed"}],
            "spareParts": [{"id": "S1"}]}""").asJsonObject
        val figures = loaded().dashboard()
        assertEquals(mapOf("Total Assets" to "3", "Installed" to "2", "Pending Installation" to "1", "Warranty Alerts" to "1",
            "PM Due" to "2", "Open Work Orders" to "1", "Equipment Failures" to "1", "Spare Parts" to "1", "Low Stock" to "1",
            "Value" to "PKR 1,800"), figures)
    }

    /**
     * Ids and statuses are read back from the server state, not from the view model.
     */
    @Test fun quickAddPrefixesIdAndDefaultsStatusByEntity() {
        val vm = loaded()
        assertTrue(answer { vm.quickAdd("issues", mapOf("itemId" to "ITM-1"), it) }.first)
        assertTrue(answer { vm.quickAdd("adjustments", mapOf("itemId" to "ITM-2"), it) }.first)
        val issue = server.state!!.getAsJsonArray("issues")[0].asJsonObject
        val adjustment = server.state!!.getAsJsonArray("adjustments")[0].asJsonObject
        assertTrue(s(issue, "id").startsWith("ISS-"))
        assertEquals("Issued", s(issue, "status"))
        assertTrue(s(adjustment, "id").startsWith("ADJ-"))
        assertEquals("Manual", s(adjustment, "status"))
    }

    /**
     * In the expected barcode, ALITRA is the vendor's letters upper-cased and cut to six, and
     * 050326 is the date as day, month and two-digit year. Opening stock 7 is expected in location
     * WH-01.
     */
    @Test fun saveRecordMakesReceiptBarcodeAndOpeningStock() {
        val vm = loaded()
        answer { vm.saveRecord("grns", mapOf("vendorCode" to "ali traders", "date" to "2026-03-05"), it) }
        assertEquals("P6/ALITRA/050326", s(server.state!!.getAsJsonArray("grns")[0].asJsonObject, "receiptBarcode"))
        answer { vm.saveRecord("items", mapOf("sku" to "GEN-010", "name" to "Generator", "stock" to "7"), it) }
        val item = vm.findItem("GEN-010")!!
        assertEquals(7.0, serverStock(s(item, "id")).get("WH-01").asDouble, 0.0)
    }

    /**
     * The qty column of an imported row must become WH-01 stock both in the view model and on the
     * server.
     */
    @Test fun importItemsTurnsQtyIntoStock() {
        val vm = loaded()
        assertEquals(true to "1 items imported to database",
            answer { vm.importItems(listOf(mapOf("id" to "ITM-7", "sku" to "FIB-024", "name" to "Fiber", "qty" to "4")), it) })
        assertEquals(4.0, vm.stock("ITM-7"), 0.0)
        assertEquals(4.0, serverStock("ITM-7").get("WH-01").asDouble, 0.0)
    }

    /**
     * The call is refused before login. After the change the old password must fail and the new
     * one pass, so the stored password was replaced rather than added.
     */
    @Test fun changePasswordNeedsUserAndReplacesOldPassword() {
        val vm = loaded()
        assertEquals(false to "Not logged in", answer { vm.changePassword("n3w-pass", it) })
        assertTrue(login(vm, "admin", "admin123"))
        assertEquals(true to "Password updated", answer { vm.changePassword("n3w-pass", it) })
        vm.logout()
        assertNull(vm.user.value)
        assertTrue(login(vm, "admin", "n3w-pass"))
        assertTrue(!login(vm, "admin", "admin123"))
    }

    /**
     * With refusal set, the server answers ok false with that message. Three items must remain
     * both in the view model and on the server.
     */
    @Test fun refusedSaveKeepsStateAndReportsServerMessage() {
        val vm = loaded()
        server.refusal = "State is locked"
        assertEquals(false to "State is locked", answer { vm.saveRecord("items", mapOf("sku" to "X", "name" to "X"), it) })
        assertEquals(3, vm.arr("items").size())
        assertEquals(3, server.state!!.getAsJsonArray("items").size())
    }
}
