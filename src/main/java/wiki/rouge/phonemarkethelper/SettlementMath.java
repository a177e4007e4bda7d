package wiki.rouge.phonemarkethelper;

import java.util.regex.Pattern;

/**
 * Money and quantity rules of the settlement screens. Amounts are whole cents; parse errors are
 * IllegalArgumentException with a message that the screens show as a toast.
 */
final class SettlementMath {
    private static final Pattern MONEY = Pattern.compile("\\d+(\\.\\d{0,2})?");
    /**
     * At most ten digits before the point, so a price times the largest quantity still fits a long.
     */
    private static final int MAX_YUAN_DIGITS = 10;
    private static final int MAX_QUANTITY = 999_999;

    private SettlementMath() {
    }

    /**
     * Takes keypad text such as "12", "12." or "12.5"; "12.5" gives 1250.
     */
    static long parseMoneyToCents(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("请输入金额");
        if (!MONEY.matcher(text).matches()) throw new IllegalArgumentException("金额格式不正确");
        int point = text.indexOf('.');
        String yuan = point < 0 ? text : text.substring(0, point);
        String fraction = point < 0 ? "" : text.substring(point + 1);
        yuan = yuan.replaceFirst("^0+(?=\\d)", "");
        if (yuan.length() > MAX_YUAN_DIGITS) throw new IllegalArgumentException("金额过大");
        long cents = Long.parseLong(yuan) * 100 + Long.parseLong((fraction + "00").substring(0, 2));
        if (cents == 0) throw new IllegalArgumentException("金额必须大于 0");
        return cents;
    }

    static int parseQuantity(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("请输入数量");
        if (!text.matches("\\d+")) throw new IllegalArgumentException("数量格式不正确");
        String digits = text.replaceFirst("^0+(?=\\d)", "");
        if (digits.length() > 6 || Integer.parseInt(digits) > MAX_QUANTITY) throw new IllegalArgumentException("数量过大");
        int quantity = Integer.parseInt(digits);
        if (quantity == 0) throw new IllegalArgumentException("数量必须大于 0");
        return quantity;
    }

    /**
     * 120000 gives "¥1200" and 129950 gives "¥1299.50".
     */
    static String formatMoney(long cents) {
        return cents < 0 ? "-¥" + formatPlainMoney(-cents) : "¥" + formatPlainMoney(cents);
    }

    /**
     * Whole amounts drop the decimals, others keep two: 120000 gives "1200", 129950 "1299.50".
     */
    static String formatPlainMoney(long cents) {
        String sign = cents < 0 ? "-" : "";
        long amount = Math.abs(cents);
        if (amount % 100 == 0) return sign + amount / 100;
        return sign + amount / 100 + "." + String.format("%02d", amount % 100);
    }

    /**
     * Keypad text that parses back to the same cents, without trailing zeros so that it is never
     * longer than what was typed: 129950 gives "1299.5".
     */
    static String formatUnitPrice(long cents) {
        String plain = formatPlainMoney(cents);
        return plain.contains(".") ? plain.replaceFirst("0$", "") : plain;
    }
}
