package lib.linktop.nexring.api

/**
 * OTA升级的回调结果
 *  @param state 升级状态
 *  @param value 与状态对应的值
 */
class UpgradeResult(val state: Int, val value: Int)
