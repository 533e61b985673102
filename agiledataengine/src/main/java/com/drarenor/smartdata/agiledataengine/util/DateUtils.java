/*
 * Static helpers that parse, format and shift dates held as strings, using immutable java.time
 * formatter constants alongside SimpleDateFormat and Calendar objects created fresh in each call.
 * The month-boundary helpers build on one another: the last-month and year-ago helpers format a
 * date as yyyy-MM-dd and pass it to getFirstDayOfMonth or getLastDayOfMonth. Those two append a
 * fixed time, parse the result with the default yyyy-MM-dd HH:mm:ss pattern, move to the month
 * boundary and reformat. Every method that calls now() reads the system clock in the default time
 * zone.
 */
package com.drarenor.smartdata.agiledataengine.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {

    private DateUtils(){}

    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss" ;
    private static final DateTimeFormatter DATETIME_FMT_BY_DATE_AND_TIME = DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS);
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Logger LOGGER = LoggerFactory.getLogger(DateUtils.class);
    /**
     * Order is search order for analyseFormat: the first pattern that parses wins, so longer
     * patterns are listed before shorter ones sharing the same prefix.
     */
    private static final String[] POSSIBLE_PATTERN = {
            "yyyy-MM-dd HH:mm:ss.SSS","yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd","yyyy-MM",
            "yyyyMMddHHmmssSSS","yyyyMMddHHmmss",
            "yyyyMMdd","yyyyMM",
            "yyyy/MM/dd HH:mm:ss.SSS","yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd","yyyy/MM",
            "yyyy.MM.dd HH:mm:ss.SSS","yyyy.MM.dd HH:mm:ss",
            "yyyy.MM.dd","yyyy.MM"
    };

    /**
     * Parses text in yyyy-MM-dd HH:mm:ss only. Null or whitespace-only input returns
     * LocalDateTime.MIN instead of failing, and any other text that does not match throws
     * DateTimeParseException.
     */
    public static LocalDateTime parseUseDefaultPattern(String dateTime) {
        if (null == dateTime || dateTime.trim().isEmpty()) {
            return LocalDateTime.MIN;
        } else {
            return LocalDateTime.parse(dateTime, DATETIME_FMT_BY_DATE_AND_TIME);
        }
    }

    /**
     * 获取当前时间
     * @return yyyy-MM-dd HH:mm:ss 格式化表示的时间
     */
    public static String getCurrentDateTime() {
        // default: yyyy-MM-dd HH:mm:ss
        return LocalDateTime.now().format(DATETIME_FMT_BY_DATE_AND_TIME);
    }

    /**
     * 指定日期的时间戳
     *
     * @param time
     * @param format
     * @return
     */
    public static long convertTimeToLong(String time, String format) {
        // Reshapes time to fit the length of format before parsing, so a bare date can be read
        // with a date-time pattern.
        String formatTime = getFormatTime(time, format);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Parses leniently and returns epoch milliseconds in the default time zone; any
            // exception during parsing is logged and turned into -1.
            return sdf.parse(formatTime).getTime();
        } catch (Exception e) {
            LOGGER.error("输入日期和给定的格式不匹配,日期:{}，格式:{}", time, format);
            return -1;
        }
    }

    /**
     * Compares only lengths. A time longer than format is cut to its first 10 characters, so
     * "2024-01-05 10:30:00" with "yyyy-MM-dd" becomes "2024-01-05". A shorter time gets "
     * 00:00:00" appended, so "2024-01-05" with the 19-character "yyyy-MM-dd HH:mm:ss" becomes
     * "2024-01-05 00:00:00". Empty input is returned unchanged.
     */
    private static String getFormatTime(String time, String format) {
        if (StringUtils.isEmpty(time) || StringUtils.isEmpty(format)) {
            return time;
        }
        // 转换格式
        if (time.length() > format.length()) {
            return time.substring(0, 10);
        } else if (time.length() < format.length()) {
            return (time + " 00:00:00");
        } else {
            return time;
        }
    }

    /**
     * 格式转换
     *
     * @param inTime 需要转换的时间
     * @param format 需要转的格式
     * @return
     */
    public static String transferFormat(String inTime, String format) {
        // The input must be in yyyy-MM-dd HH:mm:ss; only the output pattern is chosen by the
        // caller.
        SimpleDateFormat s1 = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        SimpleDateFormat s2 = new SimpleDateFormat(format);
        String outTime = null;
        try {
            Date tempDate = s1.parse(inTime);
            outTime = s2.format(tempDate);
        } catch (ParseException e) {
            LOGGER.error("输入日期和给定的格式不匹配,日期:{}，格式:{}", inTime, format);
        }
        // Stays null when parsing failed, so callers get null rather than an exception.
        return outTime;
    }

    /**
     * An invalid pattern makes ofPattern throw IllegalArgumentException.
     */
    public static String getCurrentDateTime(String format) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
    }

    /**
     * 获取当前日期是年份中的第几周（默认周一作为一周的第一天）
     */
    public static int getWeekOfYear(String dateString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = format.parse(dateString);
        Calendar calendar = Calendar.getInstance();
        // Only the first day of the week is overridden. The minimal days in the first week still
        // come from the default locale, so week numbers near New Year depend on it.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 获取日期是年份中的第几周
     *
     * @param dateString 日期字符串
     * @return
     */
    public static int getWeekOfYear(String dateString, String formatString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        Date date = format.parse(dateString);
        Calendar calendar = Calendar.getInstance();
        // Same week rules as the single-argument overload, but the date is parsed with the
        // caller's pattern.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 计算两个日期之间的天数差，返回值为 （fieldA - fieldB）/毫秒数一天
     *
     * @param formatA 源日期基准
     * @param formatB 目标日期基准
     * @param fieldA  源日期
     * @param fieldB  目标日期
     * @return 计算结果
     * @throws ParseException
     */
    public static BigDecimal getDateDiffInDays(String formatA,
                                               String formatB,
                                               String fieldA,
                                               String fieldB) throws ParseException {
        SimpleDateFormat dateFormatA = new SimpleDateFormat(formatA);
        Date dateA = dateFormatA.parse(fieldA);
        SimpleDateFormat dateFormatB = new SimpleDateFormat(formatB);
        Date dateB = dateFormatB.parse(fieldB);
        // Difference is dateA minus dateB, so it is negative when fieldA is earlier.
        BigDecimal milliseconds = new BigDecimal(dateA.getTime() - dateB.getTime());
        BigDecimal millisecondsPerDay = new BigDecimal(1000 * 60 * 60 * 24);

        // Rounds toward positive infinity with no decimals. For example, plus 36 hours is 1.5 days
        // and gives 2, while minus 36 hours is -1.5 days and gives -1.
        return milliseconds.divide(millisecondsPerDay, 0, RoundingMode.CEILING);
    }

    public static String getFirstDayOfMonth(String pattern, String firstDay) {
        if (StringUtils.isBlank(pattern)) {
            pattern = YYYY_MM_DD_HH_MM_SS;
        }
        // 入参补充时间（00:00:00）
        firstDay += " 00:00:00";
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
        // firstDay must be yyyy-MM-dd so that the appended time matches the default pattern. A
        // blank firstDay becomes " 00:00:00", which is not treated as blank and throws
        // DateTimeParseException.
        LocalDateTime firstDateTime = parseUseDefaultPattern(firstDay);

        // Only the output pattern decides what is shown: pattern "yyyy-MM-dd" with "2024-03-15"
        // gives "2024-03-01", and a blank pattern gives "2024-03-01 00:00:00".
        return firstDateTime.with(TemporalAdjusters.firstDayOfMonth()).withHour(0).withMinute(0).withSecond(0).format(dateFormatter);
    }

    public static String getLastDayOfMonth(String pattern, String lastDay) {
        if (StringUtils.isBlank(pattern)) {
            pattern = YYYY_MM_DD_HH_MM_SS;
        }
        // 入参补充时间（23:59:59)
        lastDay += " 23:59:59";
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime lastDateTime = parseUseDefaultPattern(lastDay);

        // For example, "2024-02-10" with the default pattern gives "2024-02-29 23:59:59", because
        // the adjuster takes leap years into account.
        return lastDateTime.with(TemporalAdjusters.lastDayOfMonth()).withHour(23).withMinute(59).withSecond(59).format(dateFormatter);
    }

    /**
     * 获取上个月的第一天
     *
     * @param pattern 格式
     * @return firstLastDay
     */
    public static String getfirstDayOfLastMonth(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            pattern = YYYY_MM_DD_HH_MM_SS;
        }
        LocalDate currentDate = LocalDate.now();
        // minusMonths clamps the day to the end of the shorter month. On 2024-03-31 it gives
        // 2024-02-29, and the result is "2024-02-01 00:00:00".
        LocalDate lastMonthDate = currentDate.minusMonths(1);
        return getFirstDayOfMonth(pattern, lastMonthDate.format(YMD));
    }

    public static String firstDayOfMonthYearAgo(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            pattern = YYYY_MM_DD_HH_MM_SS;
        }
        LocalDate currentDate = LocalDate.now();
        // A leap day clamps as well: 2024-02-29 minus one year is 2023-02-28, which leads to the
        // first of February 2023.
        LocalDate yearAgoDate = currentDate.minusYears(1);

        return getFirstDayOfMonth(pattern, yearAgoDate.format(YMD));
    }

    /**
     * 获取上个月的最后一天
     *
     * @param pattern
     * @return
     */
    public static String getLastDayOfLastMonth(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            pattern = YYYY_MM_DD_HH_MM_SS;
        }
        LocalDate currentDate = LocalDate.now();
        // The delegate looks only at the year and month, so the clamped day from minusMonths has
        // no effect on the result.
        LocalDate lastMonthDate = currentDate.minusMonths(1);
        return getLastDayOfMonth(pattern, lastMonthDate.format(YMD));
    }

    /**
     * 获取日期区间下每一个月
     *
     * @param pattern yyyy-MM or yyyy-MM-dd
     * @return monthList
     */
    public static Set<String> getTimeListByBetweenTime(String startTime, String endTime, String pattern) {
        // Both bounds must be ISO yyyy-MM-dd. The result is a HashSet, so months come back in no
        // set order and repeated formatted values collapse.
        LocalDate startDate = LocalDate.parse(startTime);
        LocalDate endDate = LocalDate.parse(endTime);
        Set<String> monthList = new HashSet<>();
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern(pattern);
        while (!YearMonth.from(startDate).isAfter(YearMonth.from(endDate))) {
            // Formats startDate itself, so a pattern that includes dd shows the start's day as
            // clamped by plusMonths. For example, 2024-01-31 gives 2024-01-31, then 2024-02-29,
            // then 2024-03-29.
            String monthString = startDate.format(monthFormatter);
            monthList.add(monthString);
            // Compares by month, so the end day does not matter. For example, start 2024-01-15 and
            // end 2024-03-10 yields January, February and March.
            startDate = startDate.plusMonths(1);
        }
        return monthList;
    }

    /**
     * 分析日期格式
     * @param date
     * @return
     */
    public static String analyseFormat (String date) {
        // Returns the first matching pattern, or null if none match. parse(String) may stop before
        // the end of the text, so longer patterns are tried first: "2024-01-05 10:00:00" matches
        // "yyyy-MM-dd HH:mm:ss".
        String patternMatch = null;
        for (String pattern : POSSIBLE_PATTERN) {
            // 创建 SimpleDateFormat对象
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year, so such text falls through to later patterns or to null.
            sdf.setLenient(false);
            try{
                sdf.parse(date);
                // 如果成功解析，则表明输入日期使用此格式
                patternMatch = pattern;
                break;
            } catch(ParseException e){
                // 异常表明输入日期不匹配此格式
            }
        }
        return patternMatch;
    }

    public static String convertDateFormat(String inputDate, String inputFormat, String outputFormat) {
        // 创建 SimpleDateFormat 对象，设置输入格式和输出格式
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);

        // The input format is parsed leniently, and any parse failure yields null.
        try {
            // 解析输入日期
            Date date = inputDateFormat.parse(inputDate);
            // 将解析得到的日期按照输出格式进行格式化
            return outputDateFormat.format(date);
        } catch (ParseException e) {
            // 如果解析失败，返回 null 或者抛出异常，这里选择返回 null
            return null;
        }
    }

    /**
     * 获取今年的第一天时间
     *
     * @return yyyy-MM-dd 00:00:00 格式化表示的时间
     */
    public static String firstDayOfThisYear() {
        // Nanoseconds are cleared even though the output pattern stops at seconds.
        LocalDateTime firstDay = LocalDateTime.now()
                .withDayOfYear(1)
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
        return firstDay.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
    }

    /**
     * 获取今年的最后一天时间
     *
     * @return yyyy-MM-dd 23:59:59 格式化表示的时间
     */
    public static String lastDayOfThisYear() {
        // December always has 31 days, so withDayOfMonth(31) cannot fail once the month is set to
        // 12.
        LocalDateTime lastDay = LocalDateTime.now()
                .withDayOfYear(1)
                .withMonth(12)
                .withDayOfMonth(31)
                .withHour(23)
                .withMinute(59)
                .withSecond(59)
                .withNano(999999999);
        return lastDay.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
    }

    /**
     * 获取本月的第一天时间
     *
     * @return yyyy-MM-dd 00:00:00 格式化表示的时间
     */
    public static String firstDayOfThisMonth() {
        LocalDateTime firstDay = LocalDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
        return firstDay.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
    }

    /**
     * 获取本月的最后一天时间
     *
     * @return yyyy-MM-dd 23:59:59 格式化表示的时间
     */
    public static String lastDayOfThisMonth() {
        LocalDateTime now = LocalDateTime.now();
        YearMonth currentMonth = YearMonth.from(now);
        LocalDate lastDayOfMonth = currentMonth.atEndOfMonth();
        // LocalTime.MAX is 23:59:59.999999999, and the pattern drops the fraction. In February
        // 2024 the result is "2024-02-29 23:59:59".
        LocalDateTime lastDayOfMonthAtEndOfDay = lastDayOfMonth.atTime(LocalTime.MAX);
        return lastDayOfMonthAtEndOfDay.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
    }
    
}
