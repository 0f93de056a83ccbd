package lib.linktop.nexring.api

/**
 * Every result callback is optional and defaults to null. Reboot, factoryReset and shutdown take
 * no callback, so they report no completion.
 */
interface DeviceApi {
    /**
     * 绑定设备
     * @param result 返回绑定结果
     */
    fun bind(result: ((Int) -> Unit)? = null)

    /**
     * 获取绑定状态
     * @param result 返回绑定状态（true 为已绑定）
     */
    fun getBindState(result: ((Boolean) -> Unit)? = null)

    /**
     * 解绑设备
     * @param result 返回解绑结果
     */
    fun unbind(result: ((Int) -> Unit)? = null)

    /**
     * 获取电池信息
     * @param result 返回电池信息
     */
    fun getBatteryInfo(result: ((BatteryInfo) -> Unit)? = null)

    /**
     * 获取设备信息
     * @param result 返回设备信息
     */
    fun getDeviceInfo(result: ((DeviceInfo) -> Unit)? = null)

    /**
     * 获取设备序列号
     * @param result 返回序列号
     */
    fun getSN(result: ((String) -> Unit)? = null)

    /** 重启设备 */
    fun reboot()

    /** 恢复出厂设置 */
    fun factoryReset()

    /** 关闭设备 */
    fun shutdown()
}
