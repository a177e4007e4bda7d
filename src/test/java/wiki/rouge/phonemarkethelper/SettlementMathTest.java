package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettlementMathTest {
    private static void refusesMoney(String text, String message) {
        assertEquals(text, message, assertThrows(IllegalArgumentException.class,
                () -> SettlementMath.parseMoneyToCents(text)).getMessage());
    }

    private static void refusesQuantity(String text, String message) {
        assertEquals(text, message, assertThrows(IllegalArgumentException.class,
                () -> SettlementMath.parseQuantity(text)).getMessage());
    }

    @Test public void parsesKeypadMoneyToCents() {
        assertEquals(1200, SettlementMath.parseMoneyToCents("12"));
        assertEquals(1200, SettlementMath.parseMoneyToCents("12."));
        assertEquals(1250, SettlementMath.parseMoneyToCents("12.5"));
        assertEquals(5, SettlementMath.parseMoneyToCents("0.05"));
        assertEquals(700, SettlementMath.parseMoneyToCents("007"));
        assertEquals(999_999_999_999L, SettlementMath.parseMoneyToCents("9999999999.99"));
    }

    @Test public void refusesEmptyZeroMalformedAndTooLargeMoney() {
        refusesMoney("", "请输入金额");
        refusesMoney(null, "请输入金额");
        refusesMoney("0", "金额必须大于 0");
        refusesMoney("0.00", "金额必须大于 0");
        for (String malformed : new String[]{".", "1.234", "1.2.3", "12a", "-5"}) refusesMoney(malformed, "金额格式不正确");
        refusesMoney("10000000000", "金额过大");
    }

    @Test public void parsesQuantityAndRefusesBadOnes() {
        assertEquals(3, SettlementMath.parseQuantity("3"));
        assertEquals(999_999, SettlementMath.parseQuantity("999999"));
        refusesQuantity("", "请输入数量");
        refusesQuantity("0", "数量必须大于 0");
        refusesQuantity("1.5", "数量格式不正确");
        refusesQuantity("1000000", "数量过大");
    }

    @Test public void formatsWholeAmountsWithoutDecimalsAndOthersWithTwo() {
        assertEquals("¥1200", SettlementMath.formatMoney(120_000));
        assertEquals("¥1299.50", SettlementMath.formatMoney(129_950));
        assertEquals("-¥0.05", SettlementMath.formatMoney(-5));
        assertEquals("0.05", SettlementMath.formatPlainMoney(5));
        assertEquals("1299.50", SettlementMath.formatPlainMoney(129_950));
    }

    @Test public void unitPriceTextGoesBackIntoTheKeypadUnchanged() {
        assertEquals("1299.5", SettlementMath.formatUnitPrice(129_950));
        assertEquals("12.05", SettlementMath.formatUnitPrice(1205));
        assertEquals("120", SettlementMath.formatUnitPrice(12_000));
        for (long cents : new long[]{1, 10, 1205, 129_950, 99_999_999_999L}) {
            String text = SettlementMath.formatUnitPrice(cents);
            assertEquals(cents, SettlementMath.parseMoneyToCents(text));
            assertTrue(text, text.length() <= 12);
        }
    }
}
