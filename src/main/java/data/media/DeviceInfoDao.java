package data.media;

import com.bridarex.baselib.database.entity.DeviceInfoEntity;

import java.util.List;

/**
 * DAO of the device_info table; DeviceInfoDaoImpl is its Room implementation.
 */
public interface DeviceInfoDao {
    Long insertAndReturnId(DeviceInfoEntity deviceInfoEntity);

    int delete(DeviceInfoEntity deviceInfoEntity);

    int update(DeviceInfoEntity deviceInfoEntity);

    int deleteAll(List<DeviceInfoEntity> deviceInfoList);

    DeviceInfoEntity findByDeviceId(String deviceId);

    List<DeviceInfoEntity> queryAll();
}
