// The app's host here: starts the server stand-in from stubs/state.json and MainActivity under
// Robolectric, waits for the first load and prints what the screen shows. Not part of the test run;
// the README's start command runs it alone.
package com.teldefen.hmr.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.teldefen.hmr.ErpViewModel
import com.teldefen.hmr.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun startServer() {
            System.setProperty("erp.baseUrl", StateServer().baseUrl)
        }
    }

    @Test fun run() {
        val vm = ViewModelProvider(rule.activity)[ErpViewModel::class.java]
        rule.waitUntil(10_000) { !vm.loading.value }
        println(rule.onRoot().printToString(Int.MAX_VALUE))
    }
}
