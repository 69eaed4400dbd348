/*
 * Keeps the whole ERP dataset as one JSON snapshot in a StateFlow and offers reads and writes over
 * it. Every write makes a deep copy of the current snapshot, changes the copy, sends the full copy
 * through api.saveState, and replaces _state only when the response reports ok, so a rejected or
 * failed save leaves the visible data as it was. Reads such as arr, stock, findItem and dashboard
 * work on whichever snapshot is current when they run. The signed-in name in _user decides whether
 * the background poll refreshes, and changePassword needs it. Login and write results go back
 * through callbacks rather than flows.
 */
package com.teldefen.hmr

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ErpViewModel : ViewModel() {
    /**
     * The base URL comes from the erp.baseUrl system property when it is set and falls back to
     * BASE_URL otherwise, and Gson converts the request and response bodies.
     */
    internal val api = Retrofit.Builder()
        .baseUrl(System.getProperty("erp.baseUrl") ?: BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ErpApi::class.java)

    /**
     * The snapshot starts as an empty JsonObject, and login reads an empty snapshot as a sign that
     * nothing has loaded yet.
     */
    internal val _state = MutableStateFlow(JsonObject())
    val state = _state.asStateFlow()
    internal val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    /**
     * Stays private so that only login and logout can change it, and it is null whenever nobody is
     * signed in.
     */
    private val _user = MutableStateFlow<String?>(null)
    val user = _user.asStateFlow()

    init {
        refresh()
        // Poll the server every 15 seconds while someone is logged in.
        viewModelScope.launch {
            // The loop lasts as long as viewModelScope and ends when the ViewModel is cleared, and
            // its refreshes run silently.
            while (true) {
                delay(15000)
                if (_user.value != null) refresh(true)
            }
        }
    }

    /**
     * Each call starts its own RefreshTask in a new coroutine and returns straight away, and calls
     * that overlap are not serialized here.
     */
    fun refresh(silent: Boolean = false) {
        viewModelScope.launch { RefreshTask(silent, this@ErpViewModel).run() }
    }
    /**
     * If no data has loaded yet, login first suspends on refreshNow. A user matches when the
     * username agrees ignoring case, the stored password is non-empty and equals the NO_WRAP
     * Base64 of the typed password (for example "abc" gives "YWJj"), and the status is not
     * "Inactive" in any case. The user's name, or the typed username when the name is blank,
     * becomes _user.
     */
    fun login(username: String, password: String, onResult: (Boolean) -> Unit) { viewModelScope.launch { if (_state.value.entrySet().isEmpty()) refreshNow(); val users=arr("users"); val encoded=Base64.encodeToString(password.toByteArray(),Base64.NO_WRAP); val found=users.map{it.asJsonObject}.firstOrNull{ s(it,"username").equals(username,true) && s(it,"password").isNotEmpty() && s(it,"password")==encoded && !s(it,"status").equals("Inactive",true)}; if(found!=null){_user.value=s(found,"name").ifBlank{username}; onResult(true)} else onResult(false)}}
    /**
     * This runs the task inline and suspends until it finishes, unlike refresh, so the caller sees
     * the loaded data afterwards.
     */
    private suspend fun refreshNow() = RefreshTask(true, this).run()
    fun logout(){_user.value=null}
    /**
     * A missing key returns a new empty array that is not attached to the snapshot, so adding to
     * it changes nothing in the state.
     */
    fun arr(key:String):JsonArray=_state.value.getAsJsonArray(key)?:JsonArray()
    /**
     * The stock object is keyed by item id and then by location, and all locations are added up.
     * For example {"WH-1":5,"WH-2":3} gives 8.0, and an item with no stock entry gives 0.0.
     */
    fun stock(itemId:String):Double{val branch=_state.value.getAsJsonObject("stock")?.getAsJsonObject(itemId)?:return 0.0; return branch.entrySet().sumOf{it.value.asDoubleOrZero()}}
    /**
     * Returns the first item in array order whose barcode matches exactly, whose sku matches
     * ignoring case, or whose id matches exactly.
     */
    fun findItem(code:String)=arr("items").map{it.asJsonObject}.firstOrNull{s(it,"barcode")==code||s(it,"sku").equals(code,true)||s(it,"id")==code}
    /**
     * linkedMapOf keeps the tiles in the order they are inserted, and every value is already a
     * display string.
     */
    fun dashboard():Map<String,String>{
        val items=arr("items"); val assets=arr("assets"); val installs=arr("installations"); val wos=arr("workOrders"); val spares=arr("spareParts")
        val low=items.count{val id=s(it.asJsonObject,"id"); stock(id)<=d(it.asJsonObject,"min") }
        val value=items.sumOf{stock(s(it.asJsonObject,"id"))*d(it.asJsonObject,"cost")}+assets.sumOf{d(it.asJsonObject,"value")}
        // Each asset counts at most once. It counts when its status is "Installed" or when any
        // installation has a non-blank assetId equal to the asset's id or to its own assetId
        // field.
        val installed=assets.count{s(it.asJsonObject,"status").equals("Installed",true)||installs.any{i->val a=s(i.asJsonObject,"assetId"); a.isNotBlank()&&(a==s(it.asJsonObject,"id")||a==s(it.asJsonObject,"assetId"))}}
        val pending=(assets.size()-installed).coerceAtLeast(0)
        // Any status other than Completed or Closed counts as open, and so does a blank status.
        val openWO=wos.count{!s(it.asJsonObject,"status").equals("Completed",true)&&!s(it.asJsonObject,"status").equals("Closed",true)}
        val failures=arr("maintenanceHistory").count{s(it.asJsonObject,"fault").isNotBlank()}
        val pmDue=arr("maintenanceSchedules").count{s(it.asJsonObject,"status").equals("Due",true)||s(it.asJsonObject,"status").equals("Overdue",true)}
        val warranty=arr("warrantyClaims").count{!s(it.asJsonObject,"status").equals("Closed",true)}
        // The value uses grouping and no decimals in the default locale, so in an English locale
        // 1234567.8 shows as "PKR 1,234,568".
        return linkedMapOf("Total Assets" to "${assets.size()}","Installed" to "$installed","Pending Installation" to "$pending","Warranty Alerts" to "$warranty","PM Due" to "$pmDue","Open Work Orders" to "$openWO","Equipment Failures" to "$failures","Spare Parts" to "${spares.size()}","Low Stock" to "$low","Value" to "PKR "+String.format("%,.0f",value))
    }
    /**
     * The id is the prefix plus the last six digits of the current milliseconds, so 1700000123456
     * gives "ISS-123456". The date is set before the fields are copied, so a "date" field replaces
     * today's date. All fields are stored as strings, and a missing status gets a default for the
     * entity, or "Manual" for any other entity.
     */
    fun quickAdd(entity:String,fields:Map<String,String>,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try { val next=_state.value.deepCopy(); val arr=next.getAsJsonArray(entity)?:JsonArray().also{next.add(entity,it)}; val prefix=when(entity){"issues"->"ISS";"transfers"->"TRF";"adjustments"->"ADJ";"grns"->"GRN";else->"REC"}; val rec=JsonObject(); rec.addProperty("id","$prefix-${System.currentTimeMillis().toString().takeLast(6)}"); rec.addProperty("date",LocalDate.now().toString()); fields.forEach{(k,v)->rec.addProperty(k,v)}; if(!rec.has("status")) rec.addProperty("status", if(entity=="issues") "Issued" else if(entity=="grns") "Received" else if(entity=="transfers") "Completed" else "Manual"); arr.add(rec); val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,r.message?:"Saved")} else onDone(false,r.message?:"Save failed") } catch(e:Exception){onDone(false,e.message?:"Save failed")} } }
    // Receipt barcodes for GRNs are generated as P6/<vendor>/<ddMMyy> when none is given.
    fun saveRecord(entity:String,fields:Map<String,String>,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try { val next=_state.value.deepCopy(); val arr=next.getAsJsonArray(entity)?:JsonArray().also{next.add(entity,it)}; val rec=JsonObject(); val prefix=when(entity){"items"->"ITM";"warehouses"->"WH";"locations"->"LOC";"departments"->"DEP";"categories"->"CAT";"vendors"->"VEN";"grns"->"GRN";"issues"->"ISS";"transfers"->"TRF";"adjustments"->"ADJ";"assets"->"AST";"requests"->"MR";"workOrders"->"WO";"installations"->"INS";"towers"->"TWR";"surveys"->"SRV";"maintenanceSchedules"->"PM";"maintenanceHistory"->"MH";"spareParts"->"SP";"warrantyClaims"->"WAR";else->"REC"}; rec.addProperty("id","$prefix-${System.currentTimeMillis().toString().takeLast(6)}"); if(entity=="grns"){ val barcode=fields["receiptBarcode"]; if(barcode.isNullOrBlank()){ val p=(fields["vendorCode"]?:"VEN").uppercase().replace(" ","").take(6).ifBlank{"VEN"}; val date=(fields["date"]?:LocalDate.now().toString()).replace("-",""); val ddmmyy=if(date.length>=8) date.takeLast(2)+date.substring(4,6)+date.substring(2,4) else System.currentTimeMillis().toString().takeLast(6); rec.addProperty("receiptBarcode","P6/$p/$ddmmyy") } }; fields.forEach{(k,v)->when(k){"qty","cost","value","amount","floors","max","min","runningHours","repairCost","reorder"->rec.addProperty(k,v.toDoubleOrNull()?:0.0);else->rec.addProperty(k,v)}}; if(!rec.has("date")) rec.addProperty("date",LocalDate.now().toString()); if(!rec.has("status")) rec.addProperty("status", if(entity=="issues") "Issued" else if(entity=="grns") "Received" else if(entity=="transfers") "Completed" else "Active"); arr.add(rec); if(entity=="items"){ val openingQty=fields["stock"]?.toDoubleOrNull()?:0.0; val stock=next.getAsJsonObject("stock")?:JsonObject().also{next.add("stock",it)}; val loc=arr("warehouses").firstOrNull()?.asJsonObject?.let{s(it,"id")}?.ifBlank{"MAIN-STOCK"}?:"MAIN-STOCK"; val branch=JsonObject(); if(openingQty>0) branch.addProperty(loc,openingQty); stock.add(s(rec,"id"),branch) }; val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,r.message?:"Saved")} else onDone(false,r.message?:"Save failed") } catch(e:Exception){onDone(false,e.message?:"Save failed")} } }

    /**
     * The matching record is changed in place inside the copy, and an unknown entity or id stops
     * early without saving. Numeric keys that do not parse become 0.0, and serialRequired becomes
     * true for "true" or "yes". When an items update includes "stock", the item's whole stock
     * branch is replaced by one location. That location is the existing first location, then the
     * first warehouse id, then MAIN-STOCK, and a quantity of zero or less leaves the branch empty.
     */
    fun updateRecord(entity:String,id:String,fields:Map<String,String>,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try{ val next=_state.value.deepCopy(); val arr=next.getAsJsonArray(entity)?:return@launch onDone(false,"Records not found"); val rec=arr.map{it.asJsonObject}.firstOrNull{s(it,"id")==id}?:return@launch onDone(false,"Record not found"); fields.forEach{(k,v)-> when(k){"qty","cost","value","amount","floors","max","min","runningHours","repairCost","reorder","expectedLifeMonths","warrantyMonths"->rec.addProperty(k,v.toDoubleOrNull()?:0.0);"serialRequired"->rec.addProperty(k,v.equals("true",true)||v.equals("yes",true));else->rec.addProperty(k,v)} }; if(entity=="items" && fields.containsKey("stock")){ val openingQty=fields["stock"]?.toDoubleOrNull()?:0.0; val stock=next.getAsJsonObject("stock")?:JsonObject().also{next.add("stock",it)}; val existing=stock.getAsJsonObject(id); val loc=existing?.entrySet()?.firstOrNull()?.key ?: arr("warehouses").firstOrNull()?.asJsonObject?.let{s(it,"id")}?.ifBlank{"MAIN-STOCK"} ?: "MAIN-STOCK"; val branch=JsonObject(); if(openingQty>0) branch.addProperty(loc,openingQty); stock.add(id,branch) }; val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,"Updated")} else onDone(false,r.message?:"Update failed") }catch(e:Exception){onDone(false,e.message?:"Update failed")} } }
    /**
     * Rebuilds the items array without the id and drops the item's stock entry. It also removes
     * every record whose itemId matches from each listed collection, and collections that are
     * absent are skipped.
     */
    fun deleteItem(id:String,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try{ val next=_state.value.deepCopy(); next.getAsJsonArray("items")?.let{ val kept=it.filter{s(it.asJsonObject,"id")!=id}; val arr=JsonArray(); kept.forEach{arr.add(it)}; next.add("items",arr) }; next.getAsJsonObject("stock")?.remove(id); listOf("grns","issues","transfers","consumption","installations","requests","workOrders","adjustments","assets","warrantyClaims").forEach{col-> val arr=next.getAsJsonArray(col)?:return@forEach; val kept=arr.filterNot{s(it.asJsonObject,"itemId")==id}; val na=JsonArray(); kept.forEach{na.add(it)}; next.add(col,na) }; val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,"Item deleted")} else onDone(false,r.message?:"Delete failed") } catch(e:Exception){onDone(false,e.message?:"Delete failed")} } }
    /**
     * A row with no id or a blank id gets "ITM-" plus the last five digits of the milliseconds and
     * its index plus one, for example "ITM-23456-1" for the first row. Each row's qty above zero
     * becomes its opening stock at the first warehouse or at MAIN-STOCK.
     */
    fun importItems(rows:List<Map<String,String>>,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try{ val next=_state.value.deepCopy(); val items=next.getAsJsonArray("items")?:JsonArray().also{next.add("items",it)}; var count=0; rows.forEachIndexed{idx,row-> val id=(row["id"]?:"ITM-${System.currentTimeMillis().toString().takeLast(5)}-${idx+1}").ifBlank{"ITM-${System.currentTimeMillis().toString().takeLast(5)}-${idx+1}"}; val rec=JsonObject(); rec.addProperty("id",id); row.forEach{(k,v)->when(k){"qty","cost","min","max","amount","value"->rec.addProperty(k,v.toDoubleOrNull()?:0.0);else->rec.addProperty(k,v)}}; items.add(rec); val loc=arr("warehouses").firstOrNull()?.asJsonObject?.let{s(it,"id")}.orEmpty().ifBlank{"MAIN-STOCK"}; val stock=next.getAsJsonObject("stock")?:JsonObject().also{next.add("stock",it)}; val branch=JsonObject(); val q=row["qty"]?.toDoubleOrNull()?:0.0; if(q>0) branch.addProperty(loc,q); stock.add(id,branch); count++ }; val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,"$count items imported to database")} else onDone(false,r.message?:"Import failed") }catch(e:Exception){onDone(false,e.message?:"Import failed")} } }

    /**
     * The user is found the same way login set _user, by the name, or the username when the name
     * is blank, compared ignoring case. The new password is stored in the same Base64 form that
     * login compares against.
     */
    fun changePassword(newPassword:String,onDone:(Boolean,String)->Unit){ viewModelScope.launch { try{ val name=_user.value ?: return@launch onDone(false,"Not logged in"); val next=_state.value.deepCopy(); val users=next.getAsJsonArray("users")?:return@launch onDone(false,"Users not found"); val user=users.map{it.asJsonObject}.firstOrNull{s(it,"name").ifBlank{s(it,"username")}.equals(name,true)}?:return@launch onDone(false,"User not found"); user.addProperty("password", Base64.encodeToString(newPassword.toByteArray(),Base64.NO_WRAP)); val r=api.saveState(SaveRequest(next)); if(r.ok){_state.value=next;onDone(true,"Password updated")} else onDone(false,r.message?:"Update failed") }catch(e:Exception){onDone(false,e.message?:"Update failed")} } }
}
