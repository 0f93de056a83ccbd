package lib.linktop.nexring.api

/**
 * 统计数据。
 *
 * @property avg 平均值
 * @property max 最大值
 * @property min 最小值
 */
data class Statistics(val avg: Double, val max: Double, val min: Double)
