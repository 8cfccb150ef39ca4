/*
 * Parsed first from each notification so that Notify selects the full type.
 */
package cn.daltetro.sce.rtc;

public class BaseNotify {
    public String Notify;
}
