/*
 * Declares storage for Device objects keyed by an sn string, a lookup by mobile that yields
 * strings rather than devices, and saving or loading the whole device list as JSON. View is an
 * empty nested interface.
 */
package cn.daltetro.sce.domain.repository;

import cn.daltetro.sce.presentation.model.Device;

import java.util.List;

public interface DeviceRepository {
    public void insert(Device device);
    public void delete(String sn);
    public void removeAll();
    public void update(Device device);
    public Device getDeviceBySN(String sn);
    public List<Device> getAllDevices();
    public List<String> getDeviceByMobile(String mobile);
    public boolean writeDevicesToJSON();
    //从文件读取设备列表
    public List<Device> readDevicesFromJSON();

    public interface View {

    }
}
