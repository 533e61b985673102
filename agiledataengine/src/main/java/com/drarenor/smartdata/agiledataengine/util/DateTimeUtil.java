/*
 * Parses, checks, compares and reformats date and time strings, mostly through java.time with a
 * few fixed text patterns. The three parse helpers turn null or blank text into the MIN sentinel,
 * and most comparison and display methods build on them. The regex checkers decide which branch
 * getDatePeriod, compareTime, getDateTimePeriod, fillPrecision and judgeFormat take. Methods that
 * read the clock call now() on each call in the system default zone. The only shared state is
 * immutable formatters and constants, while every SimpleDateFormat is created inside its own call.
 */
package com.drarenor.smartdata.agiledataengine.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateTimeUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(DateTimeUtil.class);
  public static final String DATE_PATTERN_YM = "yyyy-MM";
  public static final String DATE_PATTERN_Y = "yyyy";
  public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
  /**
   * DateTimeFormatter is immutable, so these static formatters are shared by every caller without
   * extra locking.
   */
  public static final DateTimeFormatter DEFAULT_DATE_FORMATTER = DateTimeFormatter
      .ofPattern(DEFAULT_DATE_PATTERN);
  public static final String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
  public static final DateTimeFormatter DEFAULT_DATETIME_FORMATTER = DateTimeFormatter
      .ofPattern(DEFAULT_DATETIME_PATTERN);
  public static final String DEFAULT_DATETIME_PATTERN_MILL = "yyyy-MM-dd HH:mm:ss.SSS";
  public static final DateTimeFormatter DEFAULT_DATETIME_FORMATTER_MILL = DateTimeFormatter
      .ofPattern(DEFAULT_DATETIME_PATTERN_MILL);

  public static final String MIN_DATETIME_USE_DEFAULT_PATTERN = "1970-01-01 00:00:00";
  /**
   * 手机app界面展示日期格式
   */
  public static final String MOBILE_SHOW_DEFAULT_DATE_PATTERN = "yyyy.MM.dd";
  public static final DateTimeFormatter MOBILE_SHOW_DEFAULT_DATE_FORMATTER =
      DateTimeFormatter
          .ofPattern(MOBILE_SHOW_DEFAULT_DATE_PATTERN);

  /**
   * Null or whitespace-only text yields LocalDateTime.MIN rather than null. Other text is parsed
   * without trimming, so a leading space or missing millis throws DateTimeParseException.
   */
  public static LocalDateTime parseUseDefaultPatternMILL(String dateTime) {
    if (null != dateTime && !dateTime.trim().isEmpty()) {
      return LocalDateTime.parse(dateTime, DEFAULT_DATETIME_FORMATTER_MILL);
    }
    return LocalDateTime.MIN;
  }

  /**
   * Callers depend on the MIN sentinel. For example, isBeforeNowDateTime returns true for blank
   * input because MIN precedes any current time.
   */
  public static LocalDateTime parseUseDefaultPattern(String dateTime) {
    if (null != dateTime && !dateTime.trim().isEmpty()) {
      return LocalDateTime.parse(dateTime, DEFAULT_DATETIME_FORMATTER);
    }
    return LocalDateTime.MIN;
  }

  /**
   * Blank input yields LocalDate.MIN. Text that does not match yyyy-MM-dd exactly throws
   * DateTimeParseException.
   */
  public static LocalDate parseLocalDateUseDefaultPattern(String date) {
    if (null != date && !date.trim().isEmpty()) {
      return LocalDate.parse(date, DEFAULT_DATE_FORMATTER);
    }
    return LocalDate.MIN;
  }

  /**
   * mobile 显示日期
   */
  public static String getTodayDateTextInMobileShowDefaultPattern() {
    LocalDate localDate = LocalDate.now();
    // The year goes through %s without padding, while month and day are zero-padded. For example,
    // day 5 of month 3 gives "03.05" after the year.
    return String.format("%s.%s.%s", localDate.getYear(),
        getFullMonth(localDate.getMonthValue()),
        getFullDate(localDate.getDayOfMonth()));
  }


  /**
   * mobile 显示日期
   */
  public static String getDateTextInMobileShowDefaultPattern(String defaultDatePatternText) {
    // Only emptiness is checked, not blankness, so a whitespace-only string reaches the parser and
    // throws. Input "2024-03-05" gives "2024.03.05".
    if (null != defaultDatePatternText && !defaultDatePatternText.isEmpty()) {
      LocalDate localDate = LocalDate.parse(defaultDatePatternText, DEFAULT_DATE_FORMATTER);
      return String.format("%s.%s.%s", localDate.getYear(),
          getFullMonth(localDate.getMonthValue()),
          getFullDate(localDate.getDayOfMonth()));
    }
    return "";
  }

  /**
   * 传入的时间格式必须是：yyyy-MM-dd HH:mm:ss格式 返回格式：
   * <ul>
   *   <li>今年的10月28号-10月29号 => 10.28-10.29</li>
   *   <li>2018年10月28号-08月01号 => 2018.10.28-2018.08.01</li>
   * </ul>
   */
  public static String getTimeDistanceFromStartToEnd(String startTime, String endTime) {

    // Blank input parses to LocalDateTime.MIN, whose year never equals the current year, so it is
    // shown in the full year.month.day form.
    LocalDateTime start = parseUseDefaultPattern(startTime);
    LocalDateTime end = parseUseDefaultPattern(endTime);
    String dateThisYearFormat = "%s.%s";
    String dateNotThisYearFormat = "%s.%s.%s";
    LocalDate startDate = start.toLocalDate();
    LocalDate endDate = end.toLocalDate();
    LocalDate today = LocalDate.now();
    String startDateString = startDate.getYear() == today.getYear() ?
        String.format(dateThisYearFormat, getFullMonth(startDate.getMonthValue()),
            getFullDate(startDate.getDayOfMonth()))
        :
        String
            .format(dateNotThisYearFormat, startDate.getYear(),
                getFullMonth(startDate.getMonthValue()),
                getFullDate(startDate.getDayOfMonth()));

    String endDateString = endDate.getYear() == today.getYear() ?
        String.format(dateThisYearFormat, getFullMonth(endDate.getMonthValue()),
            getFullDate(endDate.getDayOfMonth()))
        :
        String
            .format(dateNotThisYearFormat, endDate.getYear(),
                getFullMonth(endDate.getMonthValue()),
                getFullDate(endDate.getDayOfMonth()));
    // Two times on the same calendar day give identical strings, so a single date is returned
    // instead of a range. For example, 09:00 and 18:00 on one day give just "MM.dd".
    if (startDateString.trim().equalsIgnoreCase(endDateString.trim())) {
      return startDateString;
    }
    return String.format("%s-%s", startDateString, endDateString);

  }


  public static String getDateDistanceFromStartToEnd(String startDate, String endDate) {
    // Midnight is appended so date-only text can pass through the datetime parser. A null argument
    // becomes the text "null 00:00:00", which the parser rejects.
    return getTimeDistanceFromStartToEnd(startDate + " 00:00:00", endDate + " 00:00:00");

  }

  public static String getFullYear(Integer year) {
    // Zero-pads to four digits, so 987 gives "0987". Years wider than four digits keep all their
    // digits.
    return String.format("%04d", year);
  }

  public static String getFullMonth(Integer month) {
    return String.format("%02d", month);
  }

  public static String getFullDate(Integer day) {
    return String.format("%02d", day);
  }

  public static String getFullHour(Integer hour) {
    return String.format("%02d", hour);
  }

  public static String getFullMinute(Integer minute) {
    return String.format("%02d", minute);
  }


  /**
   * 判断传入时间的日期是不是当天
   */
  public static Boolean isTodayTime(String otherTimeStringUseDefaultPattern) {
    // Blank input becomes MIN, whose date is never today, so the result is false.
    LocalDateTime otherTime = parseUseDefaultPattern(otherTimeStringUseDefaultPattern);
    LocalDate otherDate = otherTime.toLocalDate();
    return otherDate.equals(LocalDate.now());
  }

  /**
   * 传入的时间 otherDateTime 是否在 当前时间：LocalDateTime.now() 之前
   *
   * @param otherDateTimeStr 默认时间模式：yyyy-MM-dd HH:mm:ss
   */
  public static Boolean isBeforeNowDateTime(String otherDateTimeStr) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherDateTimeStr);
    // Blank input gives MIN, which is before any current time, so the result is true.
    return localDateTime.isBefore(LocalDateTime.now());
  }

  /**
   * 传入的时间 otherDateTime 是否在 当前时间：LocalDateTime.now() 之后
   *
   * @param otherDateTimeStr 默认时间模式：yyyy-MM-dd HH:mm:ss
   */
  public static Boolean isAfterNowDatetime(String otherDateTimeStr) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherDateTimeStr);
    // Blank input gives MIN, so the result is false.
    return localDateTime.isAfter(LocalDateTime.now());
  }

  /**
   * 判断传入的时间 otherDateTime 和当前时间 是不是同一时间
   *
   * @param otherDateTimeStr 默认时间模式：yyyy-MM-dd HH:mm:ss
   */
  public static Boolean isEqualNowDatetime(String otherDateTimeStr) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherDateTimeStr);
    return localDateTime.isEqual(LocalDateTime.now());
  }

  /**
   * 传入的日期 otherDate 是否在 当前日期：LocalDate.now() 之前
   *
   * @param otherDateStr 默认时间模式：yyyy-MM-dd
   */
  public static Boolean isBeforeNowDate(final String otherDateStr) {
    // Comparison is by calendar day only, so an earlier time today does not count as before.
    LocalDate otherDate = parseLocalDateUseDefaultPattern(otherDateStr);
    return otherDate.isBefore(LocalDate.now());
  }

  /**
   * 传入的日期 otherDate 是否在 当前日期：LocalDate.now() 之后
   *
   * @param otherDateStr 默认时间模式：yyyy-MM-dd
   */
  public static Boolean isAfterNowDate(final String otherDateStr) {
    LocalDate otherDate = parseLocalDateUseDefaultPattern(otherDateStr);
    return otherDate.isAfter(LocalDate.now());
  }

  /**
   * 判断传入的日期 otherDateTime 和当前时间 是不是同一日期
   *
   * @param otherDateStr 默认时间模式：yyyy-MM-dd
   */
  public static Boolean isEqualNowDate(final String otherDateStr) {
    LocalDate otherDate = parseLocalDateUseDefaultPattern(otherDateStr);
    return otherDate.isEqual(LocalDate.now());
  }


  /**
   * 获取 传入时间的月份和日期 如：07.01 表示 7月1日
   *
   * @param otherTimeStringUseDefaultPattern 默认时间模式：yyyy-MM-dd HH:mm:ss）
   * @return 返回如：07.01 的日期
   */
  public static String getMonthDateOfTime(String otherTimeStringUseDefaultPattern) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherTimeStringUseDefaultPattern);
    return String
        .format("%s.%s", getFullMonth(localDateTime.getMonthValue()),
            getFullDate(localDateTime.getDayOfMonth()));

  }

  /**
   * 获取 传入时间的年月 如：2018-07 表示 2018年7月
   *
   * @param otherTimeStringUseDefaultPattern 默认时间模式：yyyy-MM-dd HH:mm:ss）
   * @return 返回如：2018-07 的年月
   */
  public static String getYearMonthOfTime(String otherTimeStringUseDefaultPattern) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherTimeStringUseDefaultPattern);
    return String
        .format("%s-%s", getFullDate(localDateTime.getYear()),
            getFullDate(localDateTime.getMonthValue()));

  }

  /**
   * 获取 传入时间的年月 如：2018_07 表示 2018年7月
   *
   * @param otherTimeStringUseDefaultPattern 默认时间模式：yyyy-MM-dd HH:mm:ss）
   * @return 返回如：2018_07 的年月
   */
  public static String getYear_MonthOfTimeBy(String otherTimeStringUseDefaultPattern) {
    LocalDateTime localDateTime = parseUseDefaultPattern(otherTimeStringUseDefaultPattern);
    return String
        .format("%s_%s", getFullDate(localDateTime.getYear()),
            getFullDate(localDateTime.getMonthValue()));
  }


  /**
   * 获取 当前年月日，按照指定的pattern格式返回
   *
   * @param pattern 日期格式
   * @return 如：yyyy-MM-dd
   */
  public static String getTodayUseSpecifiedPattern(String pattern) {
    // DateTimeFormatter.ofPattern throws IllegalArgumentException for a malformed pattern, and the
    // exception propagates to the caller.
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
    return LocalDate.now().format(dateFormatter);
  }

  /**
   * 获取 默认模式下的年月日 时分秒
   *
   * @return 默认模式 yyyy-MM-dd HH:mm:ss
   */
  public static String getTodayTimeUseDefaultPattern() {
    return LocalDateTime.now().format(DEFAULT_DATETIME_FORMATTER);
  }

  /**
   * 获取 默认模式下的年月日
   *
   * @return 默认模式 yyyy-MM-dd
   */
  public static String getTodayUseDefaultPattern() {
    return LocalDate.now().format(DEFAULT_DATE_FORMATTER);
  }

  /**
   * 获取指定时间
   *
   * @return 默认模式 yyyy-MM-dd
   */
  public static String getTodayByPattern(String pattern) {
    // A null, empty or whitespace-only pattern falls back to the plain date pattern.
    if (StringUtils.isBlank(pattern)) {
      pattern = "yyyy-MM-dd";
    }
    // Uses the caller's pattern.
    DateTimeFormatter formatter = DateTimeFormatter
        .ofPattern(pattern);
    return LocalDate.now().format(formatter);
  }

  /**
   * 判断 日期格式是不是yyyy-MM-dd，如：2015-08-01
   *
   * @param dateToTest 原始日期
   * @return 符合格式：true，否则：false
   */
  public static boolean isDateUseDefaultPattern(String dateToTest) {
    Pattern p = Pattern.compile(
        "^([0-9]{3}[1-9]|[0-9]{2}[1-9][0-9]{1}|[0-9]{1}[1-9][0-9]{2}|[1-9][0-9]{3})-(((0[13578]|1[02])-(0[1-9]|[12][0-9]|3[01]))|((0[469]|11)-(0[1-9]|[12][0-9]|30))|(02-(0[1-9]|[1][0-9]|2[0-9])))$");
    return p.matcher(dateToTest).find();
  }

  /**
   * 判断 日期格式是不是yyyy-MM-dd HH:mm:ss，如：2015-08-01 01:01:01
   *
   * @param dateToTest 原始日期
   * @return 符合格式：true，否则：false
   */
  public static boolean isDatetimeUseDefaultPattern(String dateToTest) {
    Pattern p = Pattern.compile(
        "^([0-9]{4})-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01]) (0|[01][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$");
    return p.matcher(dateToTest).find();
  }

  /**
   * 判断 日期格式是不是yyyy-MM，如：2015-08
   *
   * @param dateToTest 原始日期
   * @return 符合格式：true，否则：false
   */
  public static boolean isDatetimeUseYM(String dateToTest) {
    Pattern p = Pattern.compile(
        "^([0-9]{4})-(0[1-9]|1[0-2])$");
    return p.matcher(dateToTest).find();
  }

  /**
   * 判断 日期格式是不是yyyy，如：2015
   *
   * @param dateToTest 原始日期
   * @return 符合格式：true，否则：false
   */
  public static boolean isDatetimeUseY(String dateToTest) {
    Pattern p = Pattern.compile(
        "^([0-9]{4})$");
    return p.matcher(dateToTest).find();
  }

  /**
   * 计算2个日期相差天数（绝对值），如果日期格式不合法则返回 -1
   *
   * @param startDateStringUseDefaultPattern 默认时间模式：yyyy-MM-dd）
   * @param endDateStringUseDefaultPattern   默认时间模式：yyyy-MM-dd）
   * @return 相差的天数
   */
  public static long getDatePeriod(String startDateStringUseDefaultPattern,
      String endDateStringUseDefaultPattern) {
    // Datetime inputs are first cut to their date part, so the two arguments may mix the date and
    // datetime forms. Input that fits neither regex returns -1.
    int errorResult = -1;
    if (isDatetimeUseDefaultPattern(startDateStringUseDefaultPattern)) {
      startDateStringUseDefaultPattern = startDateStringUseDefaultPattern.split(" ")[0];
    }
    if (isDatetimeUseDefaultPattern(endDateStringUseDefaultPattern)) {
      endDateStringUseDefaultPattern = endDateStringUseDefaultPattern.split(" ")[0];
    }
    if (isDateUseDefaultPattern(startDateStringUseDefaultPattern) && isDateUseDefaultPattern(
        endDateStringUseDefaultPattern)) {
      if (StringUtil
          .isEmpty(startDateStringUseDefaultPattern) || StringUtil
          .isEmpty(endDateStringUseDefaultPattern)) {
        return errorResult;
      }
      LocalDate startDate = parseLocalDateUseDefaultPattern(startDateStringUseDefaultPattern);
      LocalDate endDate = parseLocalDateUseDefaultPattern(endDateStringUseDefaultPattern);
      // Uses the absolute difference of epoch days. For example, "2024-03-01 10:00:00" and
      // "2024-02-28" become 2024-03-01 and 2024-02-28, which are two days apart because 2024 has a
      // Feb 29, so the result is 2.
      return Math.abs(endDate.toEpochDay() - startDate.toEpochDay());
    } else {
      return errorResult;
    }
  }

  /**
   * Returns true only when the first date is strictly earlier than the second. Time of day is
   * dropped, so two times on the same day give false. Text that fits neither pattern also gives
   * false.
   */
  public static Boolean compareTime(String dateTimeStr1, String dateTimeStr2) {
    if (isDatetimeUseDefaultPattern(dateTimeStr1)) {
      dateTimeStr1 = dateTimeStr1.split(" ")[0];
    }
    if (isDatetimeUseDefaultPattern(dateTimeStr2)) {
      dateTimeStr2 = dateTimeStr2.split(" ")[0];
    }
    if (isDateUseDefaultPattern(dateTimeStr1) && isDateUseDefaultPattern(
        dateTimeStr2)) {
      LocalDate dateTime1 = parseLocalDateUseDefaultPattern(dateTimeStr1);
      LocalDate dateTime2 = parseLocalDateUseDefaultPattern(dateTimeStr2);
      return dateTime1.isBefore(dateTime2);
    }
    return false;
  }

  /**
   * <ul>
   *   <li>dateTimeStr1 > dateTimeStr2 => true</li>
   *   <li>dateTimeStr1 = dateTimeStr2 => true</li>
   *   <li>dateTimeStr1 < dateTimeStr2 => false</li>
   * </ul>
   *
   * @param dateTimeStr1 时间模式：yyyy-MM-dd HH:mm:ss.SSS）
   * @param dateTimeStr2 时间模式：yyyy-MM-dd HH:mm:ss.SSS）
   * @return 比较结果true/false
   */
  public static Boolean compareTimeAfterByMil(String dateTimeStr1, String dateTimeStr2) {
    LocalDateTime dateTime1 = parseUseDefaultPatternMILL(dateTimeStr1);
    LocalDateTime dateTime2 = parseUseDefaultPatternMILL(dateTimeStr2);
    // Blank inputs both become MIN, so comparing two blank strings returns true through isEqual.
    return dateTime1.isAfter(dateTime2) || dateTime1.isEqual(dateTime2);
  }

  /**
   * dateTimeStr1 > dateTimeStr2 => true
   * <p>dateTimeStr1 < dateTimeStr2 => false</p>
   * <p>dateTimeStr1 = dateTimeStr2 => true</p>
   *
   * @param dateTimeStr1 默认时间模式：yyyy-MM-dd HH:mm:ss）
   * @param dateTimeStr2 默认时间模式：yyyy-MM-dd HH:mm:ss）
   * @return 比较结果true/false
   */
  public static Boolean compareTimeAfterByDefault(String dateTimeStr1, String dateTimeStr2) {
    LocalDateTime dateTime1 = parseUseDefaultPattern(dateTimeStr1);
    LocalDateTime dateTime2 = parseUseDefaultPattern(dateTimeStr2);
    return dateTime1.isAfter(dateTime2) || dateTime1.isEqual(dateTime2);
  }

  /**
   * 计算2个时间 的差异（天）
   *
   * @param startDateTimeStr 时间模式：yyyy-MM-dd HH:mm:ss）
   * @param endDateTimeStr   时间模式：yyyy-MM-dd HH:mm:ss）
   * @return 相差的天数
   */
  public static int getDateTimePeriod(final String startDateTimeStr,
      final String endDateTimeStr) {
    if (isDatetimeUseDefaultPattern(startDateTimeStr) && isDatetimeUseDefaultPattern(endDateTimeStr)) {
      // The single "H" accepts both one- and two-digit hours, which matches the regex's allowance
      // of a lone "0" hour.
      LocalDateTime startDateTime = LocalDateTime.parse(startDateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss"));
      LocalDateTime endDateTime = LocalDateTime.parse(endDateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss"));
      if (startDateTime.isAfter(endDateTime)) {
        return 0;
      }
      // The same +8 offset is applied to both values and cancels out in the subtraction, so the
      // difference is plain wall-clock seconds.
      long secondPeriod =
          endDateTime.toEpochSecond(ZoneOffset
              .of("+8"))
              - startDateTime.toEpochSecond(
              ZoneOffset.of("+8"));
      // Integer division truncates to whole days. For example, 01-01 10:00:00 to 01-03 09:59:59 is
      // 172799 seconds, which gives 1.
      return (int) (secondPeriod / 60 / 60 / 24);
    } else {
      return 0;
    }
  }

  public static String  getSevthDate(String pattern){
    if (StringUtils.isBlank(pattern)) {
      pattern = "yyyy-MM-dd";
    }
    // A new SimpleDateFormat is built on each call because that class holds mutable state and must
    // not be shared across threads.
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    Date date = org.apache.commons.lang3.time.DateUtils.addDays(new Date(),7);
    return sdf.format(date);
  }
  
     public static String  getOneMonthDate(String pattern){
    if (StringUtils.isBlank(pattern)) {
      pattern = "yyyy-MM-dd";
    }
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    // Adds a fixed 30 days, not one calendar month.
    Date date = org.apache.commons.lang3.time.DateUtils.addDays(new Date(),30);
    return sdf.format(date);
  }
  
     public static String currentDateAddYears(String pattern,int years){
    if (StringUtils.isBlank(pattern)) {
      pattern = "yyyy-MM-dd";
    }
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    // A negative value moves back in time. DateUtils.addYears goes through Calendar, which moves
    // Feb 29 to Feb 28 in a non-leap target year.
    Date date = org.apache.commons.lang3.time.DateUtils.addYears(new Date(),years);
    return sdf.format(date);
  }
      
    /**
     * 获取相对当前时间的前N个月的第一天
     *
     * @param pattern         指定时间格式
     * @param monthsToSubtract 相对当前时间的月数
     * @return 返回指定格式的时间字符串
     */
    public static String firstDayOfPreviousMonth(String pattern, int monthsToSubtract) {
        // minusMonths(0) gives the same date, so both branches agree at zero. A negative count
        // moves forward.
        LocalDate date = monthsToSubtract == 0 ? LocalDate.now() : LocalDate.now().minusMonths(monthsToSubtract);
        LocalDate firstDay = LocalDate.of(date.getYear(), date.getMonth(), 1);
        LocalDateTime startTime = LocalDateTime.of(firstDay, LocalTime.MIN);
        // The pattern is applied to a LocalDateTime at midnight. For example, 2 months back from
        // any March date gives January 1 at 00:00:00.
        return startTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String convert(String time){
     StringBuffer newTime = new StringBuffer();
     if(time.contains(".")){
         // Splits on a literal dot. "2024.03.05" gives "2024-03-05", and any parts after the third
         // are dropped. Fewer than three parts makes the indexing throw.
         String[] times = time.split("\\.");
         newTime.append(times[0]).append("-").append(times[1]).append("-").append(times[2]);
         return  newTime.toString();
     }
     return time;
    }

    public static Map<String,Object> getNowDateMap(){
      // Values are unpadded strings, so March is stored as "3", not "03".
      Map<String,Object> dateMap = new HashMap<>(3);
      LocalDate localDate = LocalDate.now();
      dateMap.put("year",String.valueOf(localDate.getYear()));
      dateMap.put("month",String.valueOf(localDate.getMonthValue()));
      dateMap.put("date",String.valueOf( localDate.getDayOfMonth()));
      return dateMap;
    }

  public static String getFirstDayOfMonth(String pattern, String firstDay) {
    if (StringUtils.isBlank(pattern)) {
      pattern = "yyyy-MM-dd HH:mm:ss";
    }
    // 如果传入格式为yyyy-MM-dd，拼接时分秒
    if (DEFAULT_DATE_PATTERN.length()== firstDay.length()) {
      firstDay = firstDay + " 00:00:00";
    }
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
    LocalDateTime firstDateTime = parseUseDefaultPattern(firstDay);
    // For example, "2024-02-15" gives 2024-02-01 00:00:00 in the chosen pattern.
    return firstDateTime.with(TemporalAdjusters.firstDayOfMonth()).withHour(0).withMinute(0).withSecond(0).format(dateFormatter);
  }

  public static String getLastDayOfMonth(String pattern, String lastDay) {
    if (StringUtils.isBlank(pattern)) {
      pattern = DEFAULT_DATETIME_PATTERN;
    }
    // 如果传入格式为yyyy-MM-dd，拼接时分秒
    if (DEFAULT_DATE_PATTERN.length()== lastDay.length()) {
      // For example, "2024-02-10" is parsed as 2024-02-10 23:59:59 and then moved to Feb 29
      // 23:59:59, because 2024 is a leap year.
      lastDay = lastDay + " 23:59:59";
    }
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
    LocalDateTime lastDateTime = parseUseDefaultPattern(lastDay);
    return lastDateTime.with(TemporalAdjusters.lastDayOfMonth()).withHour(23).withMinute(59).withSecond(59).format(dateFormatter);
  }

  public static String firstDayOfMonthYearAgo(String pattern) {
    if (StringUtils.isBlank(pattern)) {
      pattern = DEFAULT_DATETIME_PATTERN;
    }
    LocalDate currentDate = LocalDate.now();
    LocalDate yearAgoDate = currentDate.minusYears(1);
    // 获取该月第一天的时间字符串
    return getFirstDayOfMonth(pattern,yearAgoDate.format(DEFAULT_DATE_FORMATTER));
  }

  public static String getLastDayOfLastMonth(String pattern) {
    if (StringUtils.isBlank(pattern)) {
      pattern = DEFAULT_DATETIME_PATTERN;
    }
    LocalDate currentDate = LocalDate.now();
    // minusMonths clamps the day, so March 31 becomes the last day of February before the month
    // end is taken.
    LocalDate lastMonthDate = currentDate.minusMonths(1);
    // 获取该月最后一天的时间字符串
    return getLastDayOfMonth(pattern,lastMonthDate.format(DEFAULT_DATE_FORMATTER));
  }

  public static String getfirstDayOfLastMonth(String pattern){
    if (StringUtils.isBlank(pattern)) {
      pattern = DEFAULT_DATETIME_PATTERN;
    }
    LocalDate currentDate = LocalDate.now();
    LocalDate lastMonthDate = currentDate.minusMonths(1);
    // 获取该月第一天的时间字符串
    return getFirstDayOfMonth(pattern,lastMonthDate.format(DEFAULT_DATE_FORMATTER));
  }

  /**
   * 1.既存在Y-M-D，又存在H-m-s
   * 2.只存在Y-M-D
   * 3.存在Y-M形式
   * 4.存在Y M D形式
   */
  public static String fillPrecision(String content,String fillTime){
    // Full datetimes are returned untouched. Every other form gets fillTime appended after a
    // space.
    if (DateTimeUtil.isDatetimeUseDefaultPattern(content)) {
      return content;
    } else {
      // Takes the first non-blank segment between quotes, so "'2024-01-05'" splits into "" and
      // "2024-01-05", and the date is kept.
      if(content.contains("'")){
        String[] dates = content.split("'");
        for(String date : dates){
          // 避免第一个字符就是'存在空字符串
          if(!StringUtils.isBlank(date)){
            content = date;
            break;
          }
        }
      }
      // Content without quotes is appended as is, so "2024-01" becomes "2024-01 " followed by
      // fillTime.
      return content + " " + fillTime;
    }
  }

  /**
   * 转换日期格式（多日期format也一并处理）
   * @throws DateTimeParseException
   */
  public static String convertDateString(String inputDate,String inputFormat) throws DateTimeParseException {
    if(StringUtils.isBlank(inputFormat)){
      inputFormat = DEFAULT_DATETIME_PATTERN;
    }
    // Null or blank input is returned as is before any parsing.
    if(StringUtils.isBlank(inputDate)){
      return inputDate;
    }
    try{
      // Each "#"-separated value is parsed and reformatted with the same formatter. This checks
      // that it fits inputFormat and writes it back in normalized form. String.split drops
      // trailing empty parts, so a trailing "#" is not kept.
      if(inputDate.contains("#")){
        String[] times = inputDate.split("#");
        StringBuilder newDateString = new StringBuilder(50);
        for (int i = 0; i < times.length; i++) {
          DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(inputFormat);
          LocalDateTime date = LocalDateTime.parse(times[i], inputFormatter);
          newDateString.append(date.format(inputFormatter));
          if (i != times.length - 1) {
            newDateString.append("#");
          }
        }
        return newDateString.toString();
      }else{
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(inputFormat);
        LocalDateTime date = LocalDateTime.parse(inputDate, inputFormatter);
        return date.format(inputFormatter);
      }
    }catch(Exception e){
      LOGGER.error("日期转换异常，请检查{}，转换格式{}，是否正确",inputDate,inputFormat);
      return inputDate;
    }
  }

  public static String convertDateToString(Date inputDate,String inputFormat) throws DateTimeParseException {
    if(StringUtils.isBlank(inputFormat)){
      inputFormat = DEFAULT_DATE_PATTERN;
    }
    // The pattern falls back to yyyy-MM-dd when blank, and a new formatter is built for each call.
    SimpleDateFormat sf = new SimpleDateFormat(inputFormat);
    return sf.format(inputDate);
  }

  /**
   * 判断是否为月末
   */
  public static boolean isMonthLastDay(String endTime) {
    LocalDate localDate = LocalDate.parse(endTime, DateTimeUtil.DEFAULT_DATE_FORMATTER);
    // The input must be exact yyyy-MM-dd, or the parse throws. Equality is checked against the ISO
    // string of the month's last day, which uses the same layout for four-digit years.
    return endTime.equals(localDate.with(TemporalAdjusters.lastDayOfMonth()).toString());
  }

  public static void main(String[] args) {
    // 2024 is a leap year, so "2024-02-29" is the month end and this prints true.
    System.out.println(DateTimeUtil.isMonthLastDay("2024-02-29"));
  }

  /**
   * 判断字符串的时间格式
   */
  public static String judgeFormat(String value) {
    // The checks run from most to least specific. Text matching no pattern also returns the
    // year-month pattern, so "2023-02-30", which fails the February day range, ends up as
    // "yyyy-MM".
    if(DateTimeUtil.isDateUseDefaultPattern(value)){
      return DateTimeUtil.DEFAULT_DATE_PATTERN;
    }else if(DateTimeUtil.isDatetimeUseDefaultPattern(value)){
      return DateTimeUtil.DEFAULT_DATETIME_PATTERN;
    }else if(DateTimeUtil.isDatetimeUseYM(value)){
      return DateTimeUtil.DATE_PATTERN_YM;
    }else if(DateTimeUtil.isDatetimeUseY(value)){
      return DateTimeUtil.DATE_PATTERN_Y;
    }else{
      return DateTimeUtil.DATE_PATTERN_YM;
    }
  }

  public static String format(Date date) {

    // Uses the system default time zone to render the Date.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return df.format(date);
  }

  public static String formatToYMDHMS(Date now) {
    String dateString = DateTimeUtil.format(now);
    String[] dateSplit = dateString.split(" ");
    //2022-09-09 14:23:00 -> 20220909_142300
    if (dateSplit.length == 2) {
      return dateSplit[0].replace("-", "") + "_" + dateSplit[1].replace(":", "");
    }
    return dateString;
  }
}
