/*
 * Collects schedule settings: day, week and month choices, time and interval values, repeat count
 * and end choice, start and end times, frequency fields and a concurrency flag, plus the final
 * rule string in r_rule. Every field is a String, so numbers and flags arrive unparsed and stay
 * null until set. The fields use snake_case while the accessors use camelCase names. toString
 * serializes the object through JsonUtil.getJsonString, so the JSON keys depend on how that helper
 * maps fields or getters.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

public class TriggerReq {
    // 指定时间临时字段
    private String assign_time;
    // 天选择
    private String day_radio;
    // 星期一到星期日
    private String day_of_week;
    // 几月几号
    private String day_of_month;
    // 月选择 1、2、3、4月，T月，N天
    private String month_radio;
    // 月选择 N月
    private String month;
    // 周选择 1、2、3、4月，T月，N天
    private String week_radio;
    // N周星期一到星期日
    private String week_of_month;
    // 时间选择
    private String time_radio;
    // 天、周、月 每N天
    private String time;
    // 固定间隔
    private String time1;
    // 固定间隔
    private String time2;
    // 固定间隔
    private String time3;
    // 频率
    private String frequency;
    // 次数
    private String repeat_count;
    // 结束选择
    private String repeat_type;
    // 开始
    private String start_time;
    // 结束
    private String end_time;

    // 时间类型
    private String minutely;
    /**
     * hourly through byweeklyday hold the per-frequency selections alongside minutely; like every
     * field here they are plain Strings with no format checking.
     */
    private String hourly;
    private String daily;
    private String weekly;
    private String byday;
    private String monthly;
    private String bymonthday;
    private String byweeklyday;
    /**
     * The concurrency flag is kept as a String rather than a boolean, so its accepted values
     * depend on whoever reads it.
     */
    private String is_allow_concurrent;
    // 最终的rrule字段
    private String r_rule;

    /**
     * getRRule and setRRule are the only accessors for r_rule; nothing here derives it from the
     * other fields, so it stays null until a caller sets it.
     */
    public String getRRule() {
        return r_rule;
    }

    public void setRRule(String r_rule) {
        this.r_rule = r_rule;
    }

    public String getAssignTime() {
        return assign_time;
    }

    public void setAssignTime(String assign_time) {
        this.assign_time = assign_time;
    }

    public String getDayRadio() {
        return day_radio;
    }

    public void setDayRadio(String day_radio) {
        this.day_radio = day_radio;
    }

    public String getDayOfWeek() {
        return day_of_week;
    }

    public void setDayOfWeek(String day_of_week) {
        this.day_of_week = day_of_week;
    }

    public String getDayOfMonth() {
        return day_of_month;
    }

    public void setDayOfMonth(String day_of_month) {
        this.day_of_month = day_of_month;
    }

    public String getMonthRadio() {
        return month_radio;
    }

    public void setMonthRadio(String month_radio) {
        this.month_radio = month_radio;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeekRadio() {
        return week_radio;
    }

    public void setWeekRadio(String week_radio) {
        this.week_radio = week_radio;
    }

    public String getWeekOfMonth() {
        return week_of_month;
    }

    public void setWeekOfMonth(String week_of_month) {
        this.week_of_month = week_of_month;
    }

    public String getTimeRadio() {
        return time_radio;
    }

    public void setTimeRadio(String time_radio) {
        this.time_radio = time_radio;
    }

    /**
     * time holds the every-N value and time1 to time3 the fixed-interval values, each stored
     * independently with no check linking them.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime1() {
        return time1;
    }

    public void setTime1(String time1) {
        this.time1 = time1;
    }

    public String getTime2() {
        return time2;
    }

    public void setTime2(String time2) {
        this.time2 = time2;
    }

    public String getTime3() {
        return time3;
    }

    public void setTime3(String time3) {
        this.time3 = time3;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * repeat_count is a String, so a count such as 5 arrives as the text "5" and must be parsed by
     * its reader.
     */
    public String getRepeatCount() {
        return repeat_count;
    }

    public void setRepeatCount(String repeat_count) {
        this.repeat_count = repeat_count;
    }

    /**
     * repeat_type records the end choice; the class does not require repeat_count or end_time to
     * match it, so both may be set or both null.
     */
    public String getRepeatType() {
        return repeat_type;
    }

    public void setRepeatType(String repeat_type) {
        this.repeat_type = repeat_type;
    }

    /**
     * start_time and end_time are stored as text with no ordering check, so an end before the
     * start is kept as given.
     */
    public String getStartTime() {
        return start_time;
    }

    public void setStartTime(String start_time) {
        this.start_time = start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    public void setEndTime(String end_time) {
        this.end_time = end_time;
    }


    public String getMinutely() {
        return minutely;
    }

    public void setMinutely(String minutely) {
        this.minutely = minutely;
    }

    public String getHourly() {
        return hourly;
    }

    public void setHourly(String hourly) {
        this.hourly = hourly;
    }

    public String getDaily() {
        return daily;
    }

    public void setDaily(String daily) {
        this.daily = daily;
    }

    public String getWeekly() {
        return weekly;
    }

    public void setWeekly(String weekly) {
        this.weekly = weekly;
    }

    public String getByday() {
        return byday;
    }

    public void setByday(String byday) {
        this.byday = byday;
    }

    public String getMonthly() {
        return monthly;
    }

    public void setMonthly(String monthly) {
        this.monthly = monthly;
    }

    public String getBymonthday() {
        return bymonthday;
    }

    public void setBymonthday(String bymonthday) {
        this.bymonthday = bymonthday;
    }

    public String getByweeklyday() {
        return byweeklyday;
    }

    public void setByweeklyday(String byweeklyday) {
        this.byweeklyday = byweeklyday;
    }

    public String getIsAllowConcurrent() {
        return is_allow_concurrent;
    }

    public void setIsAllowConcurrent(String is_allow_concurrent) {
        this.is_allow_concurrent = is_allow_concurrent;
    }

    /**
     * Returns the JSON produced by JsonUtil.getJsonString for this object, so logging a request
     * shows its field values.
     */
    @Override
    public String toString() {
        return JsonUtil.getJsonString(this);
    }
}
