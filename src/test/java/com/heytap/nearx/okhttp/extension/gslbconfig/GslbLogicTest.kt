/*
 * Checks that checkList drops b.test, whose "x,1" has a non-numeric value, and that mergeList
 * joins repeated a.test entries with ";" in the order they came ("1,2;3" then "4").
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import org.junit.Assert.assertEquals
import org.junit.Test

class GslbLogicTest {
    @Test
    fun dropsNonNumericValuesAndJoinsValuesOfOneUrl() {
        val logic = GslbLogic()
        val list = listOf(GslbEntity("a.test", "1,2;3"), GslbEntity("b.test", "x,1"), GslbEntity("a.test", "4"), GslbEntity("c.test", "5"))
        assertEquals(listOf(GslbEntity("a.test", "1,2;3;4"), GslbEntity("c.test", "5")), logic.mergeList(logic.checkList(list)))
    }
}
