/*
 * Read-only holder for one host activity entry. With no setters and no constructor arguments, its
 * three strings are filled by the JSON mapping the class comment describes.
 */
package cn.daltetro.sce.presentation.model;

/**
 * 主机记录的一次活动，由主机以 JSON 发来；time 为 "HH:mm:ss"。
 */
public class ActivityRecord {
    private String time;
    private String triggerName;
    private String description;

    public String getTime() {
        return time;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getDescription() {
        return description;
    }
}
