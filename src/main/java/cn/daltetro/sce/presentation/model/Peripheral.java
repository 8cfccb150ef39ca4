/*
 * Mutable bean for one accessory. Because its field names are the protocol's JSON keys, renaming a
 * field changes the wire format. id and status have no setters, so they come only from received
 * JSON.
 */
package cn.daltetro.sce.presentation.model;

/**
 * 主机的一个配件，与主机之间以 JSON 往来，字段名即协议的键名。
 * usage 低 4 位：1 报警，0 不报警，2 禁用；status 位：4 未关闭，2 电量低，1 心跳异常。
 */
public class Peripheral {
    /** 主机给配件的编号，修改和删除时原样带回 */
    private int id;
    private int type;
    private int subtype;
    private String name;
    private String description;
    /**
     * Example: usage 0x12 has low bits 2, so the accessory is disabled; only the low 4 bits carry
     * that meaning.
     */
    private int usage;
    /**
     * Bits combine: status 6 is 4 | 2, an unclosed accessory with low battery; 0 means none of the
     * flagged conditions.
     */
    private int status;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public int getStatus() {
        return status;
    }
}
