package com.evnovik.im.common.utils;

import android.text.format.DateUtils;

import com.evnovik.im.core.model.NationCodeBean;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and durations as the lists and chats show them, the countdown of disappearing messages,
 * and the country list of the dialling-code screen. Times are epoch milliseconds unless said.
 */
public final class DataUtils {
    private DataUtils() {
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static boolean sameYear(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
    }

    /** True when both times fall on the same calendar day. */
    public static boolean isTheSameDay(long time1, long time2) {
        return format("yyyyMMdd", time1).equals(format("yyyyMMdd", time2));
    }

    /**
     * The time of a chat message: "HH:mm" today, "MM-dd HH:mm" earlier this year, else
     * "yyyy-MM-dd HH:mm".
     */
    public static String formatTimeBase(long time) {
        long now = System.currentTimeMillis();
        if (isTheSameDay(time, now)) return format("HH:mm", time);
        if (sameYear(time, now)) return format("MM-dd HH:mm", time);
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** The date of a file: "yyyy-MM-dd HH:mm". */
    public static String formatTimeBase2(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** The time of a call in the call list: "HH:mm" today, else "MM-dd" (with the year if another year). */
    public static String transformToDate(long time) {
        long now = System.currentTimeMillis();
        if (isTheSameDay(time, now)) return format("HH:mm", time);
        if (sameYear(time, now)) return format("MM-dd", time);
        return format("yyyy-MM-dd", time);
    }

    /** A full date and time: "yyyy-MM-dd HH:mm". */
    public static String transformToDate2(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** The date of a file message: "yyyy/MM/dd". */
    public static String times5(long time) {
        return format("yyyy/MM/dd", time);
    }

    /** The month a trend belongs to in the browsing history: "yyyy-MM". */
    public static String time8(long time) {
        return format("yyyy-MM", time);
    }

    /** The day key that groups trends on the timeline: "yyyy-MM-dd". */
    public static String time9(long time) {
        return format("yyyy-MM-dd", time);
    }

    /** The date label of a trend: "MM-dd" this year, else "yyyy-MM-dd". */
    public static String dealTimeStr(long time) {
        return sameYear(time, System.currentTimeMillis()) ? format("MM-dd", time) : format("yyyy-MM-dd", time);
    }

    /** A time given in epoch seconds (as text) as "MM-dd HH:mm"; "" when it does not parse. */
    public static String timeMinute(String seconds) {
        try {
            return format("MM-dd HH:mm", Long.parseLong(seconds.trim()) * 1000L);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A call duration in seconds (as text) as "mm:ss", or "H:mm:ss" from an hour up. */
    public static String formatTime(String duration) {
        long total;
        try {
            total = Long.parseLong(duration.trim());
        } catch (RuntimeException e) {
            total = 0;
        }
        long hours = total / 3600;
        long minutes = total % 3600 / 60;
        long seconds = total % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /** How long ago, in the device language ("5 minutes ago", "Yesterday"...). */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The start of a disappearing message's countdown: now. */
    public static long getCurrentExpiresStart() {
        return System.currentTimeMillis();
    }

    /**
     * The milliseconds a disappearing message has left: it lives fd milliseconds from
     * expiresStart. Zero or less means expired.
     */
    public static long expires(long expiresStart, int fd) {
        return expiresStart + fd - System.currentTimeMillis();
    }

    public static boolean isExpires(long expiresStart, int fd) {
        return expires(expiresStart, fd) <= 0;
    }

    /**
     * Every country with a dialling code: its English and Chinese name and the code without "+".
     */
    public static ArrayList<NationCodeBean> loadData() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<NationCodeBean> list = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            NationCodeBean bean = new NationCodeBean();
            Locale locale = new Locale("", region);
            bean.setName(locale.getDisplayCountry(Locale.ENGLISH));
            bean.setCn_name(locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE));
            bean.setDial_code(String.valueOf(util.getCountryCodeForRegion(region)));
            list.add(bean);
        }
        return list;
    }
}
