/*
 * Checks the cron strings CronUtil builds from CronModel triggers in Spring's six-field form. The
 * fields run seconds, minutes, hours, day of month, month, day of week. Each result must also pass
 * CronExpression.isValidExpression. The cases cover daily runs, every-Nth-day runs, weekday lists,
 * and day-of-month lists with month lists.
 */
package com.drarenor.smartdata.agiledataengine.trans;

import com.drarenor.smartdata.agiledataengine.pojo.request.TriggerReq;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.support.CronExpression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CronUtilTest {

    /**
     * A trigger as the schedule service turns it into a CronModel: week days make it WEEK, days of
     * the month make it MONTH.
     */
    private static CronModel model(String time, String dayOfWeek, String dayOfMonth, String month) {
        TriggerReq trigger = new TriggerReq();
        trigger.setTime(time);
        trigger.setDayOfWeek(dayOfWeek);
        trigger.setDayOfMonth(dayOfMonth);
        trigger.setMonth(month);
        CronModel cronModel = new CronModel(trigger);
        // MONTH is set after WEEK, so a trigger with both week days and month days becomes MONTH.
        if (dayOfWeek != null && dayOfWeek.length() > 0) {
            cronModel.setJobType(JobEnum.WEEK);
        }
        if (dayOfMonth != null && dayOfMonth.length() > 0) {
            cronModel.setJobType(JobEnum.MONTH);
        }
        return cronModel;
    }

    private static String cron(CronModel cronModel) {
        String cron = CronUtil.createCronExpression(cronModel);
        assertTrue(CronExpression.isValidExpression(cron), cron);
        return cron;
    }

    @Test
    void dailyRunsEveryDayOrEveryNthDayAtTheTime() {
        // The time "8,30,0" is hour, minute, second, written in reverse as "0 30 8"; a bare
        // CronModel gives midnight every day.
        assertEquals("0 30 8 * * ?", cron(model("8,30,0", null, null, null)));
        assertEquals("0 0 0 * * ?", cron(new CronModel()));
        CronModel everyThirdDay = model("8,30,0", null, null, null);
        everyThirdDay.setBeApart(3);
        // beApart 3 turns the day-of-month field into 1/3, every third day from the 1st.
        assertEquals("0 30 8 1/3 * ?", cron(everyThirdDay));
    }

    @Test
    void weeklyRunsOnTheListedWeekDaysMondayFirst() {
        // Week days are numbered from Monday = 1, so 1,5,7 become MON,FRI,SUN; a month list fills
        // the month field.
        assertEquals("0 0 18 ? * MON,FRI,SUN", cron(model("18,0,0", "1,5,7", null, null)));
        assertEquals("0 0 18 ? 3,6 MON", cron(model("18,0,0", "1", null, "3,6")));
    }

    @Test
    void monthlyRunsOnTheListedDaysAndWinsOverWeekDays() {
        // The space in "1, 15" is removed, and the seconds 15 land in the first field.
        assertEquals("15 45 23 1,15 1,7 ?", cron(model("23,45,15", null, "1, 15", "1,7")));
        // "L" passes through as the last day of the month, and the week day 2 is ignored because
        // MONTH wins.
        assertEquals("0 0 6 L * ?", cron(model("6,0,0", "2", "L", null)));
    }
}
