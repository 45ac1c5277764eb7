/*
 * Turns a script into a compact stream of code points in which each recognised number, in Arabic
 * or Chinese numerals, becomes one canonical token between the private-use markers OPEN and CLOSE.
 * Every unit carries the source span it came from. of first drops whitespace and lowercases, then
 * scans for numerals and parses each through value, integer and digits into a plain decimal
 * string. Callers use safeTailStart and boundaries to avoid cutting inside a bracketed token, and
 * numbers to read the canonical values back out of a range.
 */
package cn.elteren.teleprompter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Normalises common spoken-reading forms so document digits can match recognised Chinese or Arabic numerals. */
final class SpokenText {
    /**
     * Private-use code points that bracket each canonical number, so that later cutting and
     * extraction can treat the token as atomic.
     */
    static final int OPEN = 0xE000, CLOSE = 0xE001;

    /**
     * Returns parallel arrays where units[i] came from the positions starts[i] to ends[i] reported
     * by ReadingForms. Every unit of a numeric token maps to the span of the whole token.
     */
    static Text of(String source) {
        ReadingForms forms = ReadingForms.of(source);
        String text = forms.text;
        StringBuilder compact = new StringBuilder();
        ArrayList<Integer> sourceStart = new ArrayList<>(), sourceEnd = new ArrayList<>();
        for (int index = 0; index < text.length();) {
            int before = index, cp = text.codePointAt(index);
            index += Character.charCount(cp);
            if (Character.isWhitespace(cp)) continue;
            cp = Character.toLowerCase(cp);
            compact.appendCodePoint(cp);
            // One mapping entry per UTF-16 char of the lowered code point keeps both lists aligned
            // with compact's char indices, which the second pass indexes directly.
            for (int i = 0; i < Character.charCount(cp); i++) {
                sourceStart.add(forms.starts.get(before));
                sourceEnd.add(forms.ends.get(index - 1));
            }
        }
        text = compact.toString();
        ArrayList<Integer> units = new ArrayList<>(), starts = new ArrayList<>(), ends = new ArrayList<>();
        for (int index = 0; index < text.length();) {
            int token = index, number = index;
            // A 百分之 prefix is skipped for parsing but stays inside the token span, and it marks
            // the value as a percentage.
            boolean percentage = text.startsWith("百分之", index);
            if (percentage) number += 3;
            int end = number;
            if (end < text.length() && (text.charAt(end) == '负' || text.charAt(end) == '-' || text.charAt(end) == '+')   // a sign right after a digit is not taken as a sign
                    && (end == 0 || digit(text.charAt(end - 1)) < 0)) end++;
            int start = end;
            while (end < text.length() && numeric(text.charAt(end))) end++;
            while (end > start && ".点,，".indexOf(text.charAt(end - 1)) >= 0) end--;            // trailing separators are not part of the number
            // A comma is a readable thousands separator only when every group has three digits. Otherwise the number ends at the comma.
            String numeral = text.substring(number, end);
            int separator = numeral.indexOf(','); if (separator < 0) separator = numeral.indexOf('，');
            if (separator >= 0 && !numeral.matches("[+负-]?[0-9０-９]{1,3}([,，][0-9０-９]{3})+(\\.[0-9０-９]+)?")) end = number + separator;
            // Runs longer than 64 chars, or runs with no numeric character, are not parsed.
            String value = end > start && end - number <= 64 ? value(text.substring(number, end)) : null;
            // When there is no number, a single letter or digit code point is kept with its span
            // and punctuation is dropped. The scan advances one code point from the token start,
            // so each following character can still begin a number, for example when 百分之 has no
            // numeral after it.
            if (value == null) { int cp = text.codePointAt(index); int next = index + Character.charCount(cp); if (Character.isLetterOrDigit(cp)) { units.add(cp); starts.add(sourceStart.get(index)); ends.add(sourceEnd.get(next - 1)); } index = next; continue; }
            if (end < text.length() && (text.charAt(end) == '%' || text.charAt(end) == '％')) { percentage = true; end++; }
            // For example, 百分之五十 becomes OPEN, then 50%, then CLOSE.
            String canonical = new String(Character.toChars(OPEN)) + value + (percentage ? "%" : "") + new String(Character.toChars(CLOSE));
            int tokenStart = sourceStart.get(token), tokenEnd = sourceEnd.get(end - 1);
            canonical.codePoints().forEach(cp -> { units.add(cp); starts.add(tokenStart); ends.add(tokenEnd); });
            index = end;
        }
        return new Text(units, starts, ends);
    }

    private static boolean numeric(char c) { return digit(c) >= 0 || "十百千万亿.点,，".indexOf(c) >= 0; }
    /**
     * Accepts Unicode decimal digits, including full-width ones, and Chinese numerals, with 〇, ○,
     * 两 and 幺 as alternate forms. It returns -1 for anything else.
     */
    private static int digit(char c) {
        int numeric = Character.digit(c, 10); if (numeric >= 0) return numeric;
        int index = "零一二三四五六七八九".indexOf(c); if (index >= 0) return index;
        if (c == '\u3007' || c == '\u25cb') return 0; if (c == '两') return 2; if (c == '幺') return 1; return -1;
    }
    /**
     * Returns a plain decimal string, or null when the text is not a valid number. With a point, a
     * final 万 or 亿 scales the result: 3.5万 gives 3.5 times 10000, stripped to 35000. Parse errors
     * from BigDecimal become null.
     */
    private static String value(String input) {
        try {
            boolean negative = input.startsWith("负") || input.startsWith("-");
            if (negative || input.startsWith("+")) input = input.substring(1);
            if (input.isEmpty()) return null;
            // Commas pass only as three-digit groups and are then removed, so 1,234.5 parses as
            // 1234.5.
            if (input.indexOf(',') >= 0 || input.indexOf('，') >= 0) { if (!input.matches("[0-9０-９]{1,3}([,，][0-9０-９]{3})+(\\.[0-9０-９]+)?")) return null; input = input.replace(",", "").replace("，", ""); }
            input = input.replace('点', '.');
            String value;
            int point = input.indexOf('.');
            if (point >= 0) {
                // A leading, repeated or trailing point is rejected.
                if (point == 0 || point != input.lastIndexOf('.') || point == input.length() - 1) return null;
                BigDecimal scale = BigDecimal.ONE;
                if (input.endsWith("万") || input.endsWith("亿")) {
                    scale = new BigDecimal(input.endsWith("万") ? "10000" : "100000000");
                    input = input.substring(0, input.length() - 1);
                }
                String whole = integer(input.substring(0, point)), fraction = digits(input.substring(point + 1));
                if (whole == null || fraction == null || fraction.isEmpty()) return null;
                value = new BigDecimal(whole + "." + fraction).multiply(scale).stripTrailingZeros().toPlainString();
            } else value = integer(input);
            if (value == null) return null; return (negative ? "-" : "") + value;
        } catch (NumberFormatException | ArithmeticException ignored) { return null; }
    }
    /**
     * Reads each character as a single digit with no place value, so 二零二四 gives 2024. It returns
     * null if any character is not a digit.
     */
    private static String digits(String input) { StringBuilder result = new StringBuilder(); for (int index = 0; index < input.length(); index++) { int value = digit(input.charAt(index)); if (value < 0) return null; result.append(value); } return result.toString(); }

    /**
     * Parses an integer written with digits, Chinese numerals and units into a decimal string, or
     * returns null on an unknown character.
     */
    private static String integer(String input) {
        if (input.isEmpty()) return null;
        // 三百四 and 两千五 omit the final unit; append the implied one.
        if (input.length() >= 3 && digit(input.charAt(input.length() - 1)) > 0) {
            char unit = input.charAt(input.length() - 2);
            if (unit == '百') input += "十";
            else if (unit == '千') input += "百";
            else if (unit == '万') input += "千";
        }
        // Plain digit runs are read positionally before any unit arithmetic is tried.
        String direct = digits(input); if (direct != null) return direct;
        // current gathers digits, section sums the 十, 百 and 千 terms below the next large unit, and
        // total holds what 万 and 亿 have already scaled.
        BigInteger total = BigInteger.ZERO, section = BigInteger.ZERO, current = BigInteger.ZERO;
        long lastLarge = Long.MAX_VALUE; boolean hasDigit = false;
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            long large;
            int numeric = digit(character);
            if (numeric >= 0) { current = current.multiply(BigInteger.TEN).add(BigInteger.valueOf(numeric)); hasDigit = true; continue; }
            int small = character == '十' ? 10 : character == '百' ? 100 : character == '千' ? 1000 : 0;
            // A small unit with no digit before it counts as one, so 十 alone is 10.
            if (small > 0) { section = section.add((hasDigit ? current : BigInteger.ONE).multiply(BigInteger.valueOf(small))); current = BigInteger.ZERO; hasDigit = false; continue; }
            // For 三亿五千万: 亿 sets total to 300000000, and 五千 sums to 5000 in section. Because 万 is
            // smaller than 亿, only that 5000 is scaled, giving 350000000.
            large = character == '万' ? 10000L : character == '亿' ? 100000000L : 0L;
            if (large == 0) return null;
            section = section.add(current);
            if (section.signum() == 0 && total.signum() == 0) section = BigInteger.ONE; // a bare leading 万 or 亿 counts as one
            // A unit not smaller than the previous one scales everything so far (一万亿); otherwise only the current section is scaled.
            if (large >= lastLarge) total = total.add(section).multiply(BigInteger.valueOf(large));
            else total = total.add(section.multiply(BigInteger.valueOf(large)));
            section = BigInteger.ZERO; current = BigInteger.ZERO; hasDigit = false; lastLarge = large;
        }
        // Anything left after the final unit is added unscaled, as the 4 in 一百零四.
        return total.add(section).add(current).toString();
    }

    /** Moves a cut position back to the start of a numeric token it would otherwise split. */
    static int safeTailStart(int[] units, int limit) {
        boolean inside = false; int start = 0;
        // Remembers the most recent OPEN before limit. If no CLOSE follows it, limit falls inside
        // a token and that OPEN index is returned.
        for (int index = 0; index < limit; index++) if (units[index] == OPEN) { inside = true; start = index; } else if (units[index] == CLOSE) inside = false;
        return inside ? start : limit;
    }

    /** Boundary[i] means the text before index i does not split an atomic numeric token. */
    static boolean[] boundaries(int[] units) {
        // There is one slot per gap, including both ends. The slot after OPEN or after any inner
        // unit is false, and the slot after CLOSE is true again.
        boolean[] result = new boolean[units.length + 1]; boolean inside = false; result[0] = true;
        for (int index = 0; index < units.length; index++) {
            if (units[index] == OPEN) inside = true; else if (units[index] == CLOSE) inside = false;
            result[index + 1] = !inside;
        }
        return result;
    }

    /**
     * Collects the canonical text of each token whose OPEN and CLOSE both lie in start to end. A
     * token cut by start is skipped because current is still null at its CLOSE, and a token cut by
     * end is never added.
     */
    static List<String> numbers(int[] units, int start, int end) {
        ArrayList<String> result = new ArrayList<>(); StringBuilder current = null;
        for (int index = start; index < end; index++) if (units[index] == OPEN) current = new StringBuilder(); else if (units[index] == CLOSE) { if (current != null) result.add(current.toString()); current = null; } else if (current != null) current.appendCodePoint(units[index]);
        return result;
    }

    /**
     * Three parallel arrays of equal length, built from the lists filled in of.
     */
    static final class Text { final int[] units, starts, ends; Text(List<Integer> unitList, List<Integer> startList, List<Integer> endList) { units = ints(unitList); starts = ints(startList); ends = ints(endList); } private static int[] ints(List<Integer> values) { return values.stream().mapToInt(Integer::intValue).toArray(); } }
}
