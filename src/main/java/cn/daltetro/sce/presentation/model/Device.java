/*
 * Mutable bean for one host. The constructors set the locally stored identity and connection
 * fields, and every other field, such as the state, power, signal, online and old values, starts
 * at its default and is changed only through setters. No field is validated or derived from
 * another, so each getter returns exactly what was last set or passed in.
 */
package cn.daltetro.sce.presentation.model;

/**
 * 一台主机：本地保存的 SN、密码、名称和绑定信息，连接地址，以及服务器报告的状态。
 */
public class Device {
    private String sn;
    private String password;
    private String name;
    private int rowid;
    private int isMaster;
    private String mobile;
    private String address;
    /**
     * The port is kept as a String, so callers convert it before opening a socket.
     */
    private String port;
    /**
     * These status fields and the ones after them stay 0, false or null until a setter fills them
     * from a server report.
     */
    private int state;
    private int power;
    private int signal;
    private int network;
    private int activities;
    private int messages;
    private int mode;
    private boolean charging;
    private String model;
    private String deviceType;
    private String bindingType;
    private boolean online;
    private boolean old;

    /**
     * Leaves every field at its default so that setters or reflection can fill it in.
     */
    public Device() {
    }

    /**
     * Delegates to the six-argument constructor for the shared fields, then adds isMaster and
     * mobile. The shorter constructor leaves isMaster at 0 and mobile null.
     */
    public Device(String sn, String password, String name, int rowid, int isMaster, String mobile,
                  String address, String port) {
        this(sn, password, name, rowid, address, port);
        this.isMaster = isMaster;
        this.mobile = mobile;
    }

    /**
     * Sets only identity and connection fields; isMaster, mobile and all status fields keep their
     * defaults.
     */
    public Device(String sn, String password, String name, int rowid, String address, String port) {
        this.sn = sn;
        this.password = password;
        this.name = name;
        this.rowid = rowid;
        this.address = address;
        this.port = port;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowid() {
        return rowid;
    }

    public void setRowid(int rowid) {
        this.rowid = rowid;
    }

    public int getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(int isMaster) {
        this.isMaster = isMaster;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public int getActivities() {
        return activities;
    }

    public void setActivities(int activities) {
        this.activities = activities;
    }

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getBindingType() {
        return bindingType;
    }

    public void setBindingType(String bindingType) {
        this.bindingType = bindingType;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOld() {
        return old;
    }

    public void setOld(boolean old) {
        this.old = old;
    }
}
