/*
 * Records one device connection: its access key, session values, network addresses, the channel to
 * reply on, device type and software versions, a connected flag and the last connect and
 * disconnect times. It is a plain bean with two constructors and matching getters and setters.
 * Nothing here checks or links the values, so keeping isConnected in step with the two time fields
 * is left to the caller.
 */
package com.gardevex.eqms.models.data;

import java.io.Serializable;
import java.util.Date;

// 设备登录表
public class DeviceData implements Serializable {
    /**
     * 授权码
     */
    private String accessKey;

    /**
     * 会话id
     */
    private String sessionKey;

    /**
     * 设备ip
     */
    private String ipAddr;

    /**
     * mac地址
     */
    private String macAddr;

    /**
     * 本次登录session
     */
    private String sessionId;

    /**
     * 回复通道
     */
    private String respChannel;

    /**
     * 设备型号
     */
    private String deviceType;

    /**
     * 客户端软件版本
     */
    private String clientlibVersion;

    /**
     * 应用版本
     */
    private String applicationVersion;

    /**
     * 是否链接
     */
    private int isConnected;

    /**
     * 最近一次链接时间
     */
    private Date connectedTime;

    /**
     * 最近一次断开时间
     */
    private Date disconnectedTime;

    /**
     * Every String and Date starts null and isConnected starts 0.
     */
    public DeviceData() {
    }

    /**
     * Leaves macAddr, sessionId and disconnectedTime null, so code reading them must allow for
     * null until their setters run.
     */
    public DeviceData(String accessKey, String sessionKey, String ipAddr, String respChannel, String deviceType, String clientlibVersion, String applicationVersion, int isConnected, Date connectedTime) {
        this.accessKey = accessKey;
        this.sessionKey = sessionKey;
        this.ipAddr = ipAddr;
        this.respChannel = respChannel;
        this.deviceType = deviceType;
        this.clientlibVersion = clientlibVersion;
        this.applicationVersion = applicationVersion;
        this.isConnected = isConnected;
        this.connectedTime = connectedTime;
    }

    /**
     * Sets all twelve fields in declaration order; nine of them are Strings, so the compiler
     * cannot catch two swapped String arguments.
     */
    public DeviceData(String accessKey, String sessionKey, String ipAddr, String macAddr, String sessionId, String respChannel, String deviceType, String clientlibVersion, String applicationVersion, int isConnected, Date connectedTime, Date disconnectedTime) {
        this.accessKey = accessKey;
        this.sessionKey = sessionKey;
        this.ipAddr = ipAddr;
        this.macAddr = macAddr;
        this.sessionId = sessionId;
        this.respChannel = respChannel;
        this.deviceType = deviceType;
        this.clientlibVersion = clientlibVersion;
        this.applicationVersion = applicationVersion;
        this.isConnected = isConnected;
        this.connectedTime = connectedTime;
        this.disconnectedTime = disconnectedTime;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getIpAddr() {
        return this.ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getMacAddr() {
        return this.macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRespChannel() {
        return this.respChannel;
    }

    public void setRespChannel(String respChannel) {
        this.respChannel = respChannel;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getClientlibVersion() {
        return this.clientlibVersion;
    }

    public void setClientlibVersion(String clientlibVersion) {
        this.clientlibVersion = clientlibVersion;
    }

    public String getApplicationVersion() {
        return this.applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Returns the flag as an int, not a boolean; nothing here limits it to 0 and 1.
     */
    public int getIsConnected() {
        return this.isConnected;
    }

    /**
     * Any int is stored as given; connectedTime and disconnectedTime are not updated along with
     * it.
     */
    public void setIsConnected(int isConnected) {
        this.isConnected = isConnected;
    }

    public Date getConnectedTime() {
        return this.connectedTime;
    }

    /**
     * Stores the caller's Date object itself, so changing that Date later also changes this value.
     */
    public void setConnectedTime(Date connectedTime) {
        this.connectedTime = connectedTime;
    }

    public Date getDisconnectedTime() {
        return this.disconnectedTime;
    }

    /**
     * Like connectedTime, this keeps the given Date reference and does not check it against the
     * connect time.
     */
    public void setDisconnectedTime(Date disconnectedTime) {
        this.disconnectedTime = disconnectedTime;
    }
}
