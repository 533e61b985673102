/*
 * Holds the schedule pieces taken from a TriggerReq: day-of-week, day-of-month and month lists,
 * plus hour, minute and second strings, a job period type and an interval count. The TriggerReq
 * constructor fills the lists and the time, while jobType and beApart are set only through
 * setters. The time and job-type getters substitute defaults when nothing was set.
 */
package com.drarenor.smartdata.agiledataengine.trans;

import com.drarenor.smartdata.agiledataengine.core.util.StringUtil;
import com.drarenor.smartdata.agiledataengine.pojo.request.TriggerReq;

import java.util.Optional;

public class CronModel {
    String[] dayOfWeeks;
    String[] dayOfMonths;
    String[] months;
    String second;
    String minute;
    String hour;
    /**周期类型*/
    JobEnum jobType;
    /**间隔 几天/小时执行一次*/
    Integer beApart;

    public CronModel() {
    }

    /**
     * The three lists come from StringUtil.splitStr with a comma separator. A null time leaves
     * hour, minute and second null.
     */
    public CronModel(TriggerReq trigger) {
        this.dayOfMonths = StringUtil.splitStr(trigger.getDayOfMonth(), ",");
        this.months = StringUtil.splitStr(trigger.getMonth(), ",");
        this.dayOfWeeks = StringUtil.splitStr(trigger.getDayOfWeek(), ",");
        assembleTime(trigger.getTime());
    }

    /**
     * Expects at least three comma-separated parts, in hour, minute, second order. For example,
     * "8,30,0" gives hour 8, minute 30 and second 0. Fewer parts throw
     * ArrayIndexOutOfBoundsException.
     */
    private void assembleTime(String time) {
        Optional.ofNullable(time).ifPresent(tm -> {
            String[] split = tm.split(",");
            this.hour = split[0];
            this.minute = split[1];
            this.second = split[2];
        });
    }

    public String[] getDayOfWeeks() {
        return dayOfWeeks;
    }

    public void setDayOfWeeks(String[] dayOfWeeks) {
        this.dayOfWeeks = dayOfWeeks;
    }

    public String[] getDayOfMonths() {
        return dayOfMonths;
    }

    public void setDayOfMonths(String[] dayOfMonths) {
        this.dayOfMonths = dayOfMonths;
    }

    public String[] getMonths() {
        return months;
    }

    public void setMonths(String[] months) {
        this.months = months;
    }

    /**
     * An unset time part reads as "0", here and in the minute and hour getters.
     */
    public String getSecond() {
        return second == null ? "0" : second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getMinute() {
        return minute == null ? "0" : minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getHour() {
        return hour == null ? "0" : hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    /**
     * An unset job type reads as JobEnum.DAY.
     */
    public JobEnum getJobType() {
        return jobType == null ? JobEnum.DAY : jobType;
    }

    public void setJobType(JobEnum jobType) {
        this.jobType = jobType;
    }

    public Integer getBeApart() {
        return beApart;
    }

    public void setBeApart(Integer beApart) {
        this.beApart = beApart;
    }
}
