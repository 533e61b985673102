package com.drarenor.smartdata.agiledataengine.trans;

/**
 * Builds Quartz cron expressions ("second minute hour day-of-month month day-of-week", as the
 * xxl-job admin takes them) from a CronModel.
 */
public final class CronUtil {

    /** Quartz day names; trigger days count 1 = Monday to 7 = Sunday. */
    private static final String[] WEEK_DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private CronUtil() {
    }

    /**
     * At the model's time (unset parts 0):
     * DAY every day, or every beApart days from the 1st when beApart is above 1;
     * WEEK on the listed week days; MONTH on the listed days of the month.
     * The listed months restrict every type; no months means every month.
     * E.g. WEEK, days 1,5, time 8,30,0 gives "0 30 8 ? * MON,FRI".
     */
    public static String createCronExpression(CronModel cronModel) {
        String months = join(cronModel.getMonths());
        StringBuilder cron = new StringBuilder()
                .append(cronModel.getSecond().trim()).append(' ')
                .append(cronModel.getMinute().trim()).append(' ')
                .append(cronModel.getHour().trim()).append(' ');
        switch (cronModel.getJobType()) {
            case WEEK:
                cron.append("? ").append(months).append(' ').append(join(toWeekDays(cronModel.getDayOfWeeks())));
                break;
            case MONTH:
                cron.append(join(cronModel.getDayOfMonths())).append(' ').append(months).append(" ?");
                break;
            case DAY:
            default:
                Integer beApart = cronModel.getBeApart();
                cron.append(beApart != null && beApart > 1 ? "1/" + beApart : "*").append(' ').append(months).append(" ?");
                break;
        }
        return cron.toString();
    }

    /**
     * Numbers 1 to 7 become MON to SUN; other values (names, "L"...) are kept.
     */
    private static String[] toWeekDays(String[] days) {
        if (days == null) {
            return null;
        }
        String[] weekDays = new String[days.length];
        for (int i = 0; i < days.length; i++) {
            String day = days[i].trim();
            weekDays[i] = day.matches("[1-7]") ? WEEK_DAYS[Integer.parseInt(day) - 1] : day;
        }
        return weekDays;
    }

    /**
     * The values joined by commas, or "*" when there are none.
     */
    private static String join(String[] values) {
        if (values == null || values.length == 0) {
            return "*";
        }
        return String.join(",", values);
    }
}
