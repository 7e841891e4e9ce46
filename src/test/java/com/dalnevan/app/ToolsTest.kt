/*
 * Checks the loan calculator's default results for both repayment methods and its hint on an empty
 * amount, then the deed tax rate for a first and a second home.
 */
package com.dalnevan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsTest : AppTest() {
    @Test
    fun loanDefaultsGiveBothMethodsAndEmptyAmountShowsHint() {
        tap("工具")
        waitText("4,270 元")
        // Total minus interest is 1,537,259 − 537,259 = 1,000,000 principal at the defaults.
        assertTrue(has("537,259 元") && has("1,537,259 元"))
        tap("等额本金")
        waitText("5,361 元")
        assertTrue(has("7.18 元"))
        compose.onNode(hasSetTextAction() and hasText("100")).performTextClearance()
        // Clearing the amount replaces the results with the hint.
        waitText("请输入有效的金额、年限和利率")
        assertTrue(!has("5,361 元"))
    }

    @Test
    fun taxIsDeedTaxByAreaAndHomeCount() {
        tap("工具")
        scrollTo("契税估算")
        compose.onNode(hasSetTextAction() and hasText("200")).performTextReplacement("100")
        compose.onNode(hasSetTextAction() and hasText("120")).performTextReplacement("100")
        // 1.5% of 1,000,000 gives 15,000.
        waitText("15,000 元")
        assertTrue(has("1.5%"))
        scrollTo("二套").performClick()
        waitText("20,000 元")
        // A second home raises the rate to 2%, giving 20,000.
        assertTrue(has("2%"))
    }
}
