/*
 * Wraps one config row, held as a map from column name to text, and exposes it as a hundred
 * read-only properties, so callers can read any column by name without handling nulls. Nothing is
 * copied or parsed at construction; every value is looked up in the map when it is read.
 */
package com.heytap.nearx.tangramconfig.bean

/** One row of a type-1 (database) config: text columns data1..data100, "" when absent. */
class ConfigBean(private val values: Map<String, String>) {
    /**
     * Builds the key from the index, so column(7) reads values["data7"]. A missing key gives ""
     * rather than null, which makes an absent column and a stored empty string look the same to
     * callers.
     */
    private fun column(index: Int) = values["data$index"] ?: ""

    /**
     * Each property is a getter, not a stored field, so it hits the map on every read; if the map
     * handed in is changed later, reads see the change. data1 reads column 1, data2 reads column
     * 2, and so on in order.
     */
    val data1: String get() = column(1); val data2: String get() = column(2); val data3: String get() = column(3); val data4: String get() = column(4); val data5: String get() = column(5)
    val data6: String get() = column(6); val data7: String get() = column(7); val data8: String get() = column(8); val data9: String get() = column(9); val data10: String get() = column(10)
    val data11: String get() = column(11); val data12: String get() = column(12); val data13: String get() = column(13); val data14: String get() = column(14); val data15: String get() = column(15)
    val data16: String get() = column(16); val data17: String get() = column(17); val data18: String get() = column(18); val data19: String get() = column(19); val data20: String get() = column(20)
    val data21: String get() = column(21); val data22: String get() = column(22); val data23: String get() = column(23); val data24: String get() = column(24); val data25: String get() = column(25)
    val data26: String get() = column(26); val data27: String get() = column(27); val data28: String get() = column(28); val data29: String get() = column(29); val data30: String get() = column(30)
    val data31: String get() = column(31); val data32: String get() = column(32); val data33: String get() = column(33); val data34: String get() = column(34); val data35: String get() = column(35)
    val data36: String get() = column(36); val data37: String get() = column(37); val data38: String get() = column(38); val data39: String get() = column(39); val data40: String get() = column(40)
    val data41: String get() = column(41); val data42: String get() = column(42); val data43: String get() = column(43); val data44: String get() = column(44); val data45: String get() = column(45)
    val data46: String get() = column(46); val data47: String get() = column(47); val data48: String get() = column(48); val data49: String get() = column(49); val data50: String get() = column(50)
    val data51: String get() = column(51); val data52: String get() = column(52); val data53: String get() = column(53); val data54: String get() = column(54); val data55: String get() = column(55)
    val data56: String get() = column(56); val data57: String get() = column(57); val data58: String get() = column(58); val data59: String get() = column(59); val data60: String get() = column(60)
    val data61: String get() = column(61); val data62: String get() = column(62); val data63: String get() = column(63); val data64: String get() = column(64); val data65: String get() = column(65)
    val data66: String get() = column(66); val data67: String get() = column(67); val data68: String get() = column(68); val data69: String get() = column(69); val data70: String get() = column(70)
    val data71: String get() = column(71); val data72: String get() = column(72); val data73: String get() = column(73); val data74: String get() = column(74); val data75: String get() = column(75)
    val data76: String get() = column(76); val data77: String get() = column(77); val data78: String get() = column(78); val data79: String get() = column(79); val data80: String get() = column(80)
    val data81: String get() = column(81); val data82: String get() = column(82); val data83: String get() = column(83); val data84: String get() = column(84); val data85: String get() = column(85)
    val data86: String get() = column(86); val data87: String get() = column(87); val data88: String get() = column(88); val data89: String get() = column(89); val data90: String get() = column(90)
    val data91: String get() = column(91); val data92: String get() = column(92); val data93: String get() = column(93); val data94: String get() = column(94); val data95: String get() = column(95)
    /**
     * The properties stop at data100, so a key such as "data101" in the map can be reached only
     * through toString, never through a property.
     */
    val data96: String get() = column(96); val data97: String get() = column(97); val data98: String get() = column(98); val data99: String get() = column(99); val data100: String get() = column(100)

    /**
     * Prints the class name followed by the map's own string form. Only keys present in the map
     * appear, so absent columns are missing here even though their properties return "".
     */
    override fun toString() = "ConfigBean$values"
}
