package lib.linktop.nexring.api

/**
 * 运动锻炼数据（步数和心率）。
 *
 * @property ts 时间戳
 * @property hr 心率
 * @property steps 步数
 */
data class WorkoutData(val ts: Long, val hr: Int, val steps: Int)
