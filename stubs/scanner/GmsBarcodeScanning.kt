// Stand-in for Google's code scanner (Play services and the camera of a device, which can't be had
// here): only the members that the app calls. A scan yields the code that a test or a run hands it
// through GmsBarcodeScanning.nextCode; while none is handed, a scan ends unanswered, as a cancelled one.
package com.google.mlkit.vision.codescanner

import android.content.Context

object GmsBarcodeScanning {
    @Volatile var nextCode: String? = null

    fun getClient(context: Context) = GmsBarcodeScanner()
}

class GmsBarcodeScanner {
    fun startScan() = ScanTask(GmsBarcodeScanning.nextCode?.let { Barcode(it) })
}

class ScanTask(private val result: Barcode?) {
    fun addOnSuccessListener(listener: (Barcode) -> Unit): ScanTask {
        result?.let(listener)
        return this
    }
}

class Barcode(val rawValue: String?)
