/*
 * Formats a date into one of a fixed set of patterns chosen by an enum constant. The one-argument
 * overload captures the current time and passes it to the two-argument overload, which maps the
 * constant to a SimpleDateFormat pattern and formats the date. A new formatter is built on every
 * call, so callers share no formatter state.
 */
package cn.daltetro.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用来协助对时间日期操作的函数集合。
 */
public class DateAndTime {
    /**
     * 取得系统时间
     *
     * @param Format 格式化参数
     * @return 格式化之后的时间
     */
    public static String getTimeInFormat(Format Format) {
        Date date = new Date();
        return getTimeInFormat(date, Format);
    }

    /**
     * 将指定时间，格式化成指定格式
     *
     * @param date   时间
     * @param format 格式
     * @return 格式化之后的时间
     */
    public static String getTimeInFormat(Date date, Format format) {
        // Built with the default pattern and locale. A null format throws NullPointerException at
        // the switch below, and every current constant has its own case.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat();

        switch (format) {
            case YYYYMMDDHHMMSS_NO_SPACE:
                simpleDataFormat.applyPattern("yyyyMMddHHmmss");
                break;
            case YYYYMMDD:
                simpleDataFormat.applyPattern("yyyyMMdd");
                break;
            case HHMMSS_COLON:
                simpleDataFormat.applyPattern("HH:mm:ss");
                break;
            case HHMMSS_NO_COLON:
                simpleDataFormat.applyPattern("HHmmss");
                break;
            case YYMMDDHHMMSS:
                // This pattern gives a two-digit year and month and day with no separators, then a
                // space and a time with colons.
                simpleDataFormat.applyPattern("yyMMdd HH:mm:ss");
                break;
            case YYYY_MM_DD_HH_MM_SS:
                simpleDataFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                break;
            case YYMMDD_SPLASH:
                // This pattern gives a four-digit year with slash separators, for example
                // yyyy/MM/dd.
                simpleDataFormat.applyPattern("yyyy/MM/dd");
                break;
            default:
                break;
        }
        return simpleDataFormat.format(date);
    }

    public enum Format {
        YYYYMMDD,
        YYYYMMDDHHMMSS_NO_SPACE,
        HHMMSS_COLON,
        YYMMDDHHMMSS,
        YYYY_MM_DD_HH_MM_SS,
        HHMMSS_NO_COLON,
        YYMMDD_SPLASH,
    }
}
