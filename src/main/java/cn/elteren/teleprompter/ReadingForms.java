/*
 * Applies a fixed chain of regex rewrites to turn dates, times, dotted numbers, fractions,
 * percentage points, units and some letter spellings into spoken Chinese forms. Parallel starts
 * and ends lists give each result character the source range it came from, and each rewrite
 * rebuilds them. Rewrites run in order on the output of the previous ones, so order decides which
 * pattern claims a piece of text first.
 */
package cn.elteren.teleprompter;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites the script into spoken reading forms while keeping, for every character of the result, the
 * start and end of the source range it came from. */
final class ReadingForms {
    /**
     * Invariant: starts, ends and text always have equal lengths.
     */
    String text;
    final ArrayList<Integer> starts = new ArrayList<>();
    final ArrayList<Integer> ends = new ArrayList<>();
    /**
     * Identity mapping: character i covers source range [i, i+1).
     */
    ReadingForms(String value) { text = value; for (int i=0;i<value.length();i++) { starts.add(i); ends.add(i+1); } }

    /**
     * ASCII digits, fullwidth digits and Chinese numeral characters.
     */
    static final String NUMBER = "[0-9０-９零〇一二两三四五六七八九十百千万亿]+";

    static ReadingForms of(String source) {
        ReadingForms rewriter = new ReadingForms(source);
        // Runs before the fraction rule, so valid slash dates are not read as fractions; invalid
        // month or day returns the match unchanged.
        rewriter.replace("(?<![0-9])([0-9]{4})[-/]([0-9]{1,2})[-/]([0-9]{1,2})(?![0-9])", matcher -> {
            int month = Integer.parseInt(matcher.group(2)), day = Integer.parseInt(matcher.group(3));
            return (month < 1 || month > 12 || day < 1 || day > 31) ? matcher.group()
                    : matcher.group(1) + "年" + month + "月" + day + "日";
        });
        rewriter.replace("(?<![0-9])([0-9]{1,2})[:：]([0-9]{2})(?:[:：]([0-9]{2}))?(?![0-9])", matcher -> {
            int hour = Integer.parseInt(matcher.group(1)), minute = Integer.parseInt(matcher.group(2));
            // For example "9:05" gives hour 9 and minute 5, so "9时5分"; "25:00" stays unchanged.
            return (hour < 24 && minute < 60) ? hour + "时" + minute + "分" + (matcher.group(3)==null?"":Integer.parseInt(matcher.group(3)) + "秒") : matcher.group();
        });
        rewriter.replace("(" + NUMBER + ")点半", matcher -> matcher.group(1) + "时30分");
        rewriter.replace("(" + NUMBER + ")点(" + NUMBER + ")分", matcher -> matcher.group(1) + "时" + matcher.group(2) + "分");
        // Three or more numbers joined by dots become a sequence with 段 separators; the 点半 and 点分
        // rules run first.
        rewriter.replace("(" + NUMBER + ")[.点](" + NUMBER + ")(?:[.点]" + NUMBER + ")+", matcher -> matcher.group().replace('.', '段').replace('点', '段'));
        rewriter.replace("(?<![0-9])([0-9]+)/([0-9]+)(?![0-9])", matcher -> matcher.group(2) + "分之" + matcher.group(1));
        // The lookbehind keeps the preceding word in place and replaces only the number phrase.
        rewriter.replace("(?<=涨幅|涨了|下降|提高|优惠|增幅|增长|降低|下跌|上涨|跌了)(" + NUMBER + ")个点", matcher -> "百分之" + matcher.group(1));
        // Runs before the plain km rule so "km/h" is not split into km and "/h".
        rewriter.replace("(?i)(?<=[0-9零一二两三四五六七八九十百千万亿])km/h(?![a-z])", matcher -> "公里每小时");
        String[][] units = {{"kg","公斤"},{"km","公里"},{"cm","厘米"},{"mm","毫米"}};
        for (String[] pair : units) rewriter.replace("(?i)(?<=[0-9零一二两三四五六七八九十百千万亿])"+pair[0]+"(?![a-z])", matcher -> pair[1]);
        rewriter.replace("[℃]", matcher -> "度");
        rewriter.replace("诶爱|诶艾|艾爱", matcher -> "ai");
        return rewriter;
    }

    /**
     * Rebuilds text and both maps; unchanged matches keep their per-character ranges, while every
     * character of a changed match gets the match's whole source span.
     */
    private void replace(String expression, Function<Matcher, String> transform) {
        Matcher matcher = Pattern.compile(expression).matcher(text);
        StringBuilder result = new StringBuilder(); ArrayList<Integer> nextStarts=new ArrayList<>(), nextEnds=new ArrayList<>();
        int copied=0;
        while (matcher.find()) {
            result.append(text,copied,matcher.start());
            nextStarts.addAll(starts.subList(copied,matcher.start()));
            nextEnds.addAll(ends.subList(copied,matcher.start()));
            String replacement=transform.apply(matcher);
            if (replacement.equals(matcher.group())) {
                result.append(replacement);
                nextStarts.addAll(starts.subList(matcher.start(),matcher.end()));
                nextEnds.addAll(ends.subList(matcher.start(),matcher.end()));
            } else {
                result.append(replacement);
                // For example "3/4" at source 10 to 13 becomes four characters, each mapped to
                // [10, 13).
                for (int i=0;i<replacement.length();i++) { nextStarts.add(starts.get(matcher.start())); nextEnds.add(ends.get(matcher.end()-1)); }
            }
            copied=matcher.end();
        }
        result.append(text,copied,text.length()); nextStarts.addAll(starts.subList(copied,text.length())); nextEnds.addAll(ends.subList(copied,text.length()));
        text=result.toString(); starts.clear(); starts.addAll(nextStarts); ends.clear(); ends.addAll(nextEnds);
    }
}
