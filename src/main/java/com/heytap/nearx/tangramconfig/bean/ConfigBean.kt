package com.heytap.nearx.tangramconfig.bean

/** One row of a type-1 (database) config: text columns data1..data100, "" when absent. */
class ConfigBean(private val values: Map<String, String>) {
    private fun v(index: Int) = values["data$index"] ?: ""

    val data1: String get() = v(1); val data2: String get() = v(2); val data3: String get() = v(3); val data4: String get() = v(4); val data5: String get() = v(5)
    val data6: String get() = v(6); val data7: String get() = v(7); val data8: String get() = v(8); val data9: String get() = v(9); val data10: String get() = v(10)
    val data11: String get() = v(11); val data12: String get() = v(12); val data13: String get() = v(13); val data14: String get() = v(14); val data15: String get() = v(15)
    val data16: String get() = v(16); val data17: String get() = v(17); val data18: String get() = v(18); val data19: String get() = v(19); val data20: String get() = v(20)
    val data21: String get() = v(21); val data22: String get() = v(22); val data23: String get() = v(23); val data24: String get() = v(24); val data25: String get() = v(25)
    val data26: String get() = v(26); val data27: String get() = v(27); val data28: String get() = v(28); val data29: String get() = v(29); val data30: String get() = v(30)
    val data31: String get() = v(31); val data32: String get() = v(32); val data33: String get() = v(33); val data34: String get() = v(34); val data35: String get() = v(35)
    val data36: String get() = v(36); val data37: String get() = v(37); val data38: String get() = v(38); val data39: String get() = v(39); val data40: String get() = v(40)
    val data41: String get() = v(41); val data42: String get() = v(42); val data43: String get() = v(43); val data44: String get() = v(44); val data45: String get() = v(45)
    val data46: String get() = v(46); val data47: String get() = v(47); val data48: String get() = v(48); val data49: String get() = v(49); val data50: String get() = v(50)
    val data51: String get() = v(51); val data52: String get() = v(52); val data53: String get() = v(53); val data54: String get() = v(54); val data55: String get() = v(55)
    val data56: String get() = v(56); val data57: String get() = v(57); val data58: String get() = v(58); val data59: String get() = v(59); val data60: String get() = v(60)
    val data61: String get() = v(61); val data62: String get() = v(62); val data63: String get() = v(63); val data64: String get() = v(64); val data65: String get() = v(65)
    val data66: String get() = v(66); val data67: String get() = v(67); val data68: String get() = v(68); val data69: String get() = v(69); val data70: String get() = v(70)
    val data71: String get() = v(71); val data72: String get() = v(72); val data73: String get() = v(73); val data74: String get() = v(74); val data75: String get() = v(75)
    val data76: String get() = v(76); val data77: String get() = v(77); val data78: String get() = v(78); val data79: String get() = v(79); val data80: String get() = v(80)
    val data81: String get() = v(81); val data82: String get() = v(82); val data83: String get() = v(83); val data84: String get() = v(84); val data85: String get() = v(85)
    val data86: String get() = v(86); val data87: String get() = v(87); val data88: String get() = v(88); val data89: String get() = v(89); val data90: String get() = v(90)
    val data91: String get() = v(91); val data92: String get() = v(92); val data93: String get() = v(93); val data94: String get() = v(94); val data95: String get() = v(95)
    val data96: String get() = v(96); val data97: String get() = v(97); val data98: String get() = v(98); val data99: String get() = v(99); val data100: String get() = v(100)

    override fun toString() = "ConfigBean$values"
}
