/*
 * Runs in-memory schedules on a four-thread Spring task scheduler: addSchedules turns each
 * schedule map into a Trigger via trigger(), wraps it with a copy of the map in a Job, and plan()
 * asks the Trigger for the next time after a moment, given the fire count, then queues fire() for
 * that instant. fire() checks under the instance lock that the job is still registered, enabled
 * and due, and records the fire. It then calls the bean's post outside the lock and re-plans from
 * the later of now and the previous fire. The public methods and the locked parts of fire share
 * the jobs map and the Job fields through synchronized on this.
 */
package com.drarenor.app.schedule;

import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Stand-in for the platform's quartz scheduler (the DAP schedule API used in local mode). It keeps
 * the registered schedules in memory (they do not outlive the process), computes each one's next
 * fire time from its schedule map, and when a schedule fires calls {@code post(Map)} of the DWJob
 * service bean whose interface has the simple name {@code job_name}, with {@code schedule_param}.
 * <p>
 * Schedule map: {@code schedule_id}, {@code enable_status} ("N" registers it paused),
 * {@code job_name}, {@code schedule_param}, {@code schedule_type} and the fields of that type:
 * 1 {@code assign_time} (fires once); 2 {@code time} ("hour,minute,second"), {@code day_of_month},
 * {@code month}, {@code day_of_week} (1 = Monday … 7 = Sunday), {@code week_of_month} (the n-th such
 * weekday of the month), lists comma-separated, as a cron; 3 {@code start_time}, {@code frequency}
 * (minutes between fires), {@code repeat_count}, {@code end_time}; 4 {@code r_rule} (RFC 5545 FREQ,
 * INTERVAL, BYDAY, BYMONTHDAY, COUNT, UNTIL) or, without it, {@code minutely|hourly|daily|weekly|monthly}
 * (interval of that frequency), {@code byday}, {@code bymonthday}, {@code byWeeklyday}, from
 * {@code start_time}, up to {@code repeat_count} fires and {@code end_time}. Times read as
 * "yyyy-MM-dd HH:mm:ss" ("/" or no separators in the date, seconds or the time may be left out).
 */
@Component
public class DWScheduler implements ApplicationContextAware, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWScheduler.class);

    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy[-][/]MM[-][/]dd[ HH:mm[:ss]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DAY = Pattern.compile("([+-]?\\d*)(MO|TU|WE|TH|FR|SA|SU)");
    private static final List<String> WEEK = List.of("MO", "TU", "WE", "TH", "FR", "SA", "SU");
    /** How many periods a rule is searched ahead for its next fire. */
    private static final int SEARCH = 100000;

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final ThreadPoolTaskScheduler timer = new ThreadPoolTaskScheduler();
    private ApplicationContext context;

    public DWScheduler() {
        timer.setPoolSize(4);
        timer.setThreadNamePrefix("dw-schedule-");
        timer.initialize();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    @Override
    public void destroy() {
        timer.shutdown();
    }

    /** Registers the schedules (one with a known schedule_id is replaced); all or none. */
    public synchronized List<String> addSchedules(List<Map<String, Object>> schedules) {
        List<Job> added = new ArrayList<>();
        for (Map<String, Object> schedule : schedules) {
            String id = Objects.requireNonNull(str(schedule, "schedule_id"), "schedule_id is missing");
            if (str(schedule, "job_name") == null) {
                throw new IllegalArgumentException("job_name is missing in schedule " + id);
            }
            added.add(new Job(id, new LinkedHashMap<>(schedule), trigger(schedule)));
        }
        List<String> ids = new ArrayList<>();
        for (Job job : added) {
            Job old = jobs.put(job.id, job);
            if (old != null) {
                old.cancel();
            }
            if (!"N".equals(str(job.data, "enable_status"))) {
                job.data.put("enable_status", "Y");
                plan(job, LocalDateTime.now());
            }
            ids.add(job.id);
        }
        return ids;
    }

    public synchronized List<String> pauseSchedules(List<String> scheduleIds) {
        List<Job> found = find(scheduleIds);
        found.forEach(job -> {
            job.cancel();
            job.data.put("enable_status", "N");
        });
        return scheduleIds;
    }

    public synchronized List<String> startSchedules(List<String> scheduleIds) {
        List<Job> found = find(scheduleIds);
        found.forEach(job -> {
            job.cancel();
            job.data.put("enable_status", "Y");
            plan(job, LocalDateTime.now());
        });
        return scheduleIds;
    }

    /** Removes the schedules; an unknown id is already gone. */
    public synchronized List<String> deleteSchedules(List<String> scheduleIds) {
        List<String> deleted = new ArrayList<>();
        scheduleIds.forEach(id -> {
            Job job = jobs.remove(id);
            if (job != null) {
                job.cancel();
                deleted.add(id);
            }
        });
        return deleted;
    }

    /** The known schedules among the ids: schedule_id, data (the schedule map), fire times and count. */
    public synchronized List<Map<String, Object>> getSchedules(List<String> scheduleIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        scheduleIds.stream().map(jobs::get).filter(Objects::nonNull).forEach(job -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("schedule_id", job.id);
            item.put("data", new LinkedHashMap<>(job.data));
            item.put("next_fire_time", job.next == null ? null : SHOW.format(job.next));
            item.put("previous_fire_time", job.previous == null ? null : SHOW.format(job.previous));
            item.put("fire_count", job.fired);
            item.put("last_result", job.lastResult);
            result.add(item);
        });
        return result;
    }

    private List<Job> find(List<String> scheduleIds) {
        List<String> missing = new ArrayList<>();
        List<Job> found = new ArrayList<>();
        scheduleIds.forEach(id -> {
            Job job = jobs.get(id);
            if (job == null) {
                missing.add(id);
            } else {
                found.add(job);
            }
        });
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("no schedule " + missing);
        }
        return found;
    }

    private void plan(Job job, LocalDateTime after) {
        job.next = job.trigger.next(after, job.fired);
        if (job.next != null) {
            job.future = timer.schedule(() -> fire(job), job.next.atZone(ZoneId.systemDefault()).toInstant());
        }
    }

    private void fire(Job job) {
        ScheduledFuture<?> firing;
        synchronized (this) {
            if (jobs.get(job.id) != job || !"Y".equals(job.data.get("enable_status"))
                    || job.next == null || job.next.isAfter(LocalDateTime.now().plusSeconds(1))) {
                return;
            }
            firing = job.future;
            job.previous = job.next;
            job.fired++;
        }
        Object result = run(job);
        synchronized (this) {
            job.lastResult = result;
            // re-planned only when no pause/start replaced this fire meanwhile
            if (jobs.get(job.id) == job && "Y".equals(job.data.get("enable_status")) && job.future == firing) {
                LocalDateTime now = LocalDateTime.now();
                plan(job, now.isAfter(job.previous) ? now : job.previous);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object run(Job job) {
        String jobName = str(job.data, "job_name");
        Object param = job.data.get("schedule_param");
        Map<String, Object> params = param instanceof Map ? new HashMap<>((Map<String, Object>) param) : new HashMap<>();
        DWServiceContext.setContext(new DWServiceContext());
        try {
            Object[] target = service(jobName);
            Object result = ((Method) target[1]).invoke(target[0], params);
            LOGGER.info("schedule {} ran {}.post", job.id, jobName);
            return result;
        } catch (InvocationTargetException e) {
            LOGGER.error("schedule {}: {}.post failed", job.id, jobName, e.getCause());
            return String.valueOf(e.getCause());
        } catch (Exception e) {
            LOGGER.error("schedule {}: cannot call {}.post", job.id, jobName, e);
            return String.valueOf(e);
        } finally {
            DWServiceContext.setContext(null);
        }
    }

    /** The DWJob bean implementing the interface of that simple name and the interface's post(Map). */
    private Object[] service(String jobName) throws NoSuchMethodException {
        for (Object bean : context.getBeansOfType(DWJob.class).values()) {
            for (Class<?> face : ClassUtils.getAllInterfacesForClassAsSet(bean.getClass())) {
                if (face.getSimpleName().equals(jobName)) {
                    return new Object[]{bean, face.getMethod("post", Map.class)};
                }
            }
        }
        throw new IllegalStateException("no DWJob service implements " + jobName);
    }

    /** Next fire strictly after a time, given how often it has fired; null when it fires no more. */
    private interface Trigger {
        LocalDateTime next(LocalDateTime after, int fired);
    }

    private Trigger trigger(Map<String, Object> s) {
        String type = str(s, "schedule_type");
        switch (type == null ? "" : type) {
            case "1":
                LocalDateTime at = Objects.requireNonNull(time(s, "assign_time"), "assign_time is missing");
                return (after, fired) -> fired == 0 && at.isAfter(after) ? at : null;
            case "2":
                List<CronExpression> crons = crons(s);
                return (after, fired) -> crons.stream().map(cron -> cron.next(after)).filter(Objects::nonNull)
                        .min(Comparator.naturalOrder()).orElse(null);
            case "3":
                int minutes = Integer.parseInt(Objects.requireNonNull(str(s, "frequency"), "frequency is missing"));
                if (minutes <= 0) {
                    throw new IllegalArgumentException("frequency must be positive");
                }
                return limited(s, new Rule(ChronoUnit.MINUTES, minutes, start(s)));
            case "4":
                return limited(s, rule(s));
            default:
                throw new IllegalArgumentException("unknown schedule_type " + type);
        }
    }

    private Trigger limited(Map<String, Object> s, Rule rule) {
        LocalDateTime end = rule.until != null ? rule.until : time(s, "end_time");
        Integer count = rule.count != null ? rule.count : num(str(s, "repeat_count"));
        return (after, fired) -> {
            if (count != null && count > 0 && fired >= count) {
                return null;
            }
            LocalDateTime next = rule.next(after);
            return next == null || end != null && next.isAfter(end) ? null : next;
        };
    }

    private List<CronExpression> crons(Map<String, Object> s) {
        String[] hms = str(s, "time") == null ? new String[]{"0", "0", "0"} : str(s, "time").split("[,:]");
        String head = (hms.length > 2 ? hms[2].trim() : "0") + " " + (hms.length > 1 ? hms[1].trim() : "0") + " " + hms[0].trim();
        String month = str(s, "month") == null ? "*" : str(s, "month");
        String dom = str(s, "day_of_month");
        String dow = str(s, "day_of_week");
        List<CronExpression> crons = new ArrayList<>();
        if (dom != null || dow == null) {
            crons.add(CronExpression.parse(head + " " + (dom == null ? "*" : dom) + " " + month + " ?"));
        } else if (str(s, "week_of_month") == null) {
            crons.add(CronExpression.parse(head + " ? " + month + " " + dow));
        } else {
            for (String day : dow.split(",")) {
                for (String week : str(s, "week_of_month").split(",")) {
                    crons.add(CronExpression.parse(head + " ? " + month + " " + day.trim() + "#" + week.trim()));
                }
            }
        }
        return crons;
    }

    private Rule rule(Map<String, Object> s) {
        String text = str(s, "r_rule");
        Map<String, String> parts = new HashMap<>();
        LocalDateTime start = null;
        if (text != null) {
            for (String line : text.split("[\\r\\n]+")) {
                if (line.startsWith("DTSTART")) {
                    start = rfcTime(line.substring(line.lastIndexOf(':') + 1));
                    continue;
                }
                for (String part : line.replaceFirst("^RRULE:", "").split(";")) {
                    String[] kv = part.split("=", 2);
                    if (kv.length == 2) {
                        parts.put(kv[0].trim().toUpperCase(), kv[1].trim());
                    }
                }
            }
        } else {
            for (String freq : new String[]{"minutely", "hourly", "daily", "weekly", "monthly"}) {
                if (str(s, freq) != null) {
                    parts.put("FREQ", freq.toUpperCase());
                    Integer interval = num(str(s, freq));
                    parts.put("INTERVAL", String.valueOf(interval == null ? 1 : interval));
                    break;
                }
            }
            String byDay = str(s, "byday") != null ? str(s, "byday") : str(s, "byWeeklyday");
            if (byDay != null) {
                parts.put("BYDAY", byDay);
            }
            if (str(s, "bymonthday") != null) {
                parts.put("BYMONTHDAY", str(s, "bymonthday"));
            }
        }
        String freq = parts.get("FREQ");
        if (freq == null) {
            throw new IllegalArgumentException("the rule has no frequency");
        }
        ChronoUnit unit = ChronoUnit.valueOf(freq.replace("DAILY", "DAYS").replace("LY", "S").toUpperCase());
        Rule rule = new Rule(unit, parts.containsKey("INTERVAL") ? Integer.parseInt(parts.get("INTERVAL")) : 1,
                start != null ? start : start(s));
        if (parts.containsKey("BYDAY")) {
            for (String day : parts.get("BYDAY").toUpperCase().split(",")) {
                Matcher m = DAY.matcher(day.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("BYDAY " + day);
                }
                rule.byDay.add(new int[]{m.group(1).isEmpty() || "+".equals(m.group(1)) ? 0 : Integer.parseInt(m.group(1)),
                        WEEK.indexOf(m.group(2)) + 1});
            }
        }
        if (parts.containsKey("BYMONTHDAY")) {
            for (String day : parts.get("BYMONTHDAY").split(",")) {
                rule.byMonthDay.add(Integer.parseInt(day.trim()));
            }
        }
        rule.count = num(parts.get("COUNT"));
        rule.until = parts.containsKey("UNTIL") ? rfcTime(parts.get("UNTIL")) : null;
        return rule;
    }

    /** A recurrence: every interval units from start, narrowed by weekdays and month days. */
    private static final class Rule {
        final ChronoUnit unit;
        final int interval;
        final LocalDateTime start;
        /** {ordinal (0 = every), ISO weekday}. */
        final List<int[]> byDay = new ArrayList<>();
        final List<Integer> byMonthDay = new ArrayList<>();
        Integer count;
        LocalDateTime until;

        Rule(ChronoUnit unit, int interval, LocalDateTime start) {
            if (interval <= 0) {
                throw new IllegalArgumentException("interval must be positive");
            }
            this.unit = unit;
            this.interval = interval;
            this.start = start;
        }

        LocalDateTime next(LocalDateTime after) {
            LocalTime clock = start.toLocalTime();
            long from = first(after);
            for (long k = from; k < from + SEARCH; k++) {
                long step = k * interval;
                List<LocalDateTime> candidates = new ArrayList<>();
                switch (unit) {
                    case WEEKS:
                        LocalDate week = start.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(step);
                        if (byDay.isEmpty()) {
                            candidates.add(week.with(TemporalAdjusters.nextOrSame(start.getDayOfWeek())).atTime(clock));
                        }
                        byDay.forEach(d -> candidates.add(week.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(d[1]))).atTime(clock)));
                        break;
                    case MONTHS:
                    case YEARS:
                        YearMonth month = YearMonth.from(start).plusMonths(unit == ChronoUnit.YEARS ? step * 12 : step);
                        monthDays(month).forEach(d -> candidates.add(d.atTime(clock)));
                        break;
                    default:
                        LocalDateTime t = start.plus(step, unit);
                        if (matches(t.toLocalDate())) {
                            candidates.add(t);
                        }
                }
                candidates.sort(Comparator.naturalOrder());
                for (LocalDateTime t : candidates) {
                    if (!t.isBefore(start) && t.isAfter(after)) {
                        return t;
                    }
                }
            }
            return null;
        }

        private long first(LocalDateTime after) {
            if (!after.isAfter(start)) {
                return 0;
            }
            switch (unit) {
                case WEEKS:
                    return ChronoUnit.WEEKS.between(start.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                            after.toLocalDate()) / interval;
                case MONTHS:
                    return ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(after)) / interval;
                case YEARS:
                    return ChronoUnit.YEARS.between(YearMonth.from(start), YearMonth.from(after)) / interval;
                default:
                    return unit.between(start, after) / interval;
            }
        }

        private boolean matches(LocalDate day) {
            return (byDay.isEmpty() || byDay.stream().anyMatch(d -> d[1] == day.getDayOfWeek().getValue()))
                    && (byMonthDay.isEmpty() || byMonthDay.contains(day.getDayOfMonth())
                    || byMonthDay.contains(day.getDayOfMonth() - day.lengthOfMonth() - 1));
        }

        private TreeSet<LocalDate> monthDays(YearMonth month) {
            TreeSet<LocalDate> days = new TreeSet<>();
            int length = month.lengthOfMonth();
            byMonthDay.forEach(d -> {
                int day = d > 0 ? d : length + d + 1;
                if (day >= 1 && day <= length) {
                    days.add(month.atDay(day));
                }
            });
            byDay.forEach(d -> {
                DayOfWeek weekday = DayOfWeek.of(d[1]);
                if (d[0] == 0) {
                    for (LocalDate day = month.atDay(1).with(TemporalAdjusters.nextOrSame(weekday));
                         !day.isAfter(month.atEndOfMonth()); day = day.plusWeeks(1)) {
                        days.add(day);
                    }
                } else {
                    LocalDate day = d[0] > 0 ? month.atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(d[0], weekday))
                            : month.atEndOfMonth().with(TemporalAdjusters.lastInMonth(weekday)).plusWeeks(d[0] + 1);
                    if (YearMonth.from(day).equals(month)) {
                        days.add(day);
                    }
                }
            });
            if (byMonthDay.isEmpty() && byDay.isEmpty() && start.getDayOfMonth() <= length) {
                days.add(month.atDay(start.getDayOfMonth()));
            }
            return days;
        }
    }

    private static final class Job {
        final String id;
        final Map<String, Object> data;
        final Trigger trigger;
        LocalDateTime next;
        LocalDateTime previous;
        int fired;
        Object lastResult;
        ScheduledFuture<?> future;

        Job(String id, Map<String, Object> data, Trigger trigger) {
            this.id = id;
            this.data = data;
            this.trigger = trigger;
        }

        void cancel() {
            if (future != null) {
                future.cancel(false);
            }
            next = null;
        }
    }

    private static LocalDateTime start(Map<String, Object> s) {
        LocalDateTime start = time(s, "start_time");
        return start != null ? start : LocalDateTime.now().withNano(0);
    }

    private static LocalDateTime time(Map<String, Object> s, String key) {
        String value = str(s, key);
        return value == null ? null : LocalDateTime.parse(value, TIME);
    }

    /** RFC 5545 date-time: yyyyMMdd['T'HHmmss]['Z'], Z meaning UTC. */
    private static LocalDateTime rfcTime(String value) {
        String v = value.trim();
        LocalDateTime t = v.length() >= 15 ? LocalDateTime.parse(v.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                : LocalDate.parse(v.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
        return v.endsWith("Z") ? t.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() : t;
    }

    private static Integer num(String value) {
        return value == null || !value.trim().matches("\\d+") ? null : Integer.valueOf(value.trim());
    }

    private static String str(Map<String, Object> s, String key) {
        Object value = s.get(key);
        return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
    }
}
