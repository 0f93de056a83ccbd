/*
 * Defines the numeric codes the ring API uses for battery, product colour and model, sleep stage,
 * upgrade progress and errors, data loading, authentication, charging mode, arrhythmia result, and
 * ECG and PPG settings. Two Number extensions turn an ECG sample rate into command bytes through
 * intToBytes. For the rate, 500 or 512 gives 0x03 with a second argument of 2, and anything else
 * gives 0x00. For the clock source, only 512 picks 0x01.
 */
package lib.linktop.nexring.api

import lib.linktop.nexring.NexRingProtocol.intToBytes

// 电池状态
const val BATTERY_STATE_DISCHARGING = 0
/**
 * Only discharging and charging are named, so any other battery state value has no constant here.
 */
const val BATTERY_STATE_CHARGING = 1
// 戒指设备相关
const val PRODUCT_COLOR_DEEP_BLACK: Int = 0 // 深黑色
const val PRODUCT_COLOR_SILVER: Int = 1 // 银色
const val PRODUCT_COLOR_GOLDEN: Int = 2   // 金色
const val PRODUCT_COLOR_ROSE_GOLD: Int = 3   // 玫瑰金色
const val PRODUCT_COLOR_GOLD_SILVER_MIXED: Int = 4   // 金银色
const val PRODUCT_COLOR_PURPLE_SILVER_MIXED: Int = 5   // 紫银色
const val PRODUCT_COLOR_ROSE_GOLD_SILVER_MIXED: Int = 6   // 银玫瑰金色

/**
 * Model codes are typed Byte to match the nullable Byte productModel in DeviceInfo.
 */
const val PRODUCT_MODEL_SR03: Byte = 0x10 // 戒指
const val PRODUCT_MODEL_SR09W: Byte = 0x20 // 戒指
const val PRODUCT_MODEL_SR09N: Byte = 0x21 // 戒指
const val PRODUCT_MODEL_SR01A: Byte = 0x22 // 戒指
const val PRODUCT_MODEL_SR23: Byte = 0x30 // 戒指
const val PRODUCT_MODEL_SR28: Byte = 0x31 // 戒指
const val PRODUCT_MODEL_SR28C: Byte = 0x32 // 戒指
const val PRODUCT_MODEL_SR23D: Byte = 0x33 // 戒指
const val PRODUCT_MODEL_SR26: Byte = 0x40 // 戒指

// 数据相关
const val SLEEP_STATE_WAKE: Int = 0      // 清醒状态
/**
 * Sleep stages run from 0 to 4, with nap kept as its own stage after deep sleep.
 */
const val SLEEP_STATE_REM: Int = 1       // 快速眼动期(REM)
const val SLEEP_STATE_LIGHT: Int = 2        // 浅睡眠期
const val SLEEP_STATE_DEEP: Int = 3        // 深睡期
const val SLEEP_STATE_NAP: Int = 4       // 午觉

// 升级状态
const val UPGRADE_STATE_ERROR: Int = -1     // 升级错误
/**
 * Upgrade states skip 0: -1 marks an error, and 1 to 3 follow start, progress and success in
 * order.
 */
const val UPGRADE_STATE_STARTED: Int = 1    // 升级开始
const val UPGRADE_STATE_PROGRESSING: Int = 2 // 升级进行中
const val UPGRADE_STATE_SUCCESS: Int = 3    // 升级成功

//读取数据的状态
const val LOAD_DATA_EMPTY: Int = -1        // 无数据，即空
/**
 * -1 means there is nothing to read; otherwise 0, 1 and 2 follow start, processing and completed
 * in order.
 */
const val LOAD_DATA_STATE_START: Int = 0     // 开始读取数据
const val LOAD_DATA_STATE_PROCESSING: Int = 1 // 读取数据中
const val LOAD_DATA_STATE_COMPLETED: Int = 2     // 读取数据完成

// 升级错误码
const val UPGRADE_ERROR_FORCE_EXIT_OF_UPGRADE_SERVICE: Int = 3 // 升级期间强制退出
/**
 * Device error codes are not contiguous: they run from 3 to 9, then from 17 to 22.
 */
const val UPGRADE_ERROR_PATH_DATA_CRC_MISMATCH: Int = 4        // Patch 数据 CRC 不匹配
const val UPGRADE_ERROR_PATH_LENGTH_MISMATCH: Int = 5          // Patch 长度不匹配
const val UPGRADE_ERROR_EXTERNAL_MEMORY_ERROR: Int = 6         // 外部存储器（如 Flash）读/写/擦除操作错误
const val UPGRADE_ERROR_INTERNAL_MEMORY_ERROR: Int = 7         // 设备内部（SRAM、CACHE）存储器读/写/分配错误
const val UPGRADE_ERROR_INVALID_MEMORY_DEVICE: Int = 8         // 无效的外部存储设备
const val UPGRADE_ERROR_APPLICATION_ERROR: Int = 9             // 应用程序错误
const val UPGRADE_ERROR_INVALID_IMAGE_BANK: Int = 17            // 无效 Image Bank
const val UPGRADE_ERROR_INVALID_IMAGE_HEADER: Int = 18          // 无效的 Image 头文件
const val UPGRADE_ERROR_INVALID_IMAGE_SIZE: Int = 19            // 无效 Image 大小
const val UPGRADE_ERROR_INVALID_PRODUCT_HEADER: Int = 20        // 无效的产品头文件
const val UPGRADE_ERROR_SAME_IMAGE: Int = 21                    // 相同的 Image
const val UPGRADE_ERROR_READ_EXTERNAL_MEMORY_DEVICE_FAILED: Int = 22  // 读取外部存储设备失败
/**
 * These two codes sit far above the device codes, so they cannot clash with them.
 */
const val UPGRADE_ERROR_COMMUNICATION: Int = 0xFFFF             // 传输错误
const val UPGRADE_ERROR_SERVICE_NOT_FOUND: Int = 0xFFFE         // 服务未找到

/**
 * Authentication results are split by sign: negative values are failures, and positive ones are
 * start and success.
 */
const val OEM_AUTHENTICATION_FAILED_FOR_CHECK_R2 = -3
const val OEM_AUTHENTICATION_FAILED_FOR_DECRYPT = -2
const val OEM_AUTHENTICATION_FAILED_FOR_SN_NULL = -1
const val OEM_AUTHENTICATION_START = 1
const val OEM_AUTHENTICATION_SUCCESS = 2

const val CHARGING_MODE_UNKNOWN: Int = -1
const val CHARGING_MODE_MAGNETIC: Int = 0
const val CHARGING_MODE_WIRELESS: Int = 1
const val CHARGING_MODE_NFC: Int = 2

/**
 * 0 means no result, not a normal rhythm; sinus rhythm is 1.
 */
const val ARRHYTHMIA_CHECK_NO_RESULT: Int = 0    // 无结果
const val ARRHYTHMIA_CHECK_SINUS_RHYTHM: Int = 1 // 窦性心律
const val ARRHYTHMIA_CHECK_UNREADABLE_REASONS: Int = 2 // 因不可读原因无法检测
const val ARRHYTHMIA_CHECK_BRADYCARDIA: Int = 3  // 心动过缓
const val ARRHYTHMIA_CHECK_AFIB: Int = 4         // 房颤
const val ARRHYTHMIA_CHECK_TACHYCARDIA: Int = 5  // 心动过速
const val ARRHYTHMIA_CHECK_INCONCLUSIVE: Int = 6 // 检测不明确

// ECG 采样率
const val SAMPLE_RATE_500HZ: Int = 500
/**
 * Only these two rates are recognised by the sample-rate and clock-source extensions below.
 */
const val SAMPLE_RATE_512HZ: Int = 512


// ECG 采样率
inline fun Number.toSampleRateBytes(): ByteArray =
    intToBytes(if (this == SAMPLE_RATE_500HZ || this == SAMPLE_RATE_512HZ) 0x03 else 0x00, 2)



// ECG 时钟源
inline fun Number.toClockSourceBytes(): ByteArray = intToBytes(if (this == SAMPLE_RATE_512HZ) 0x01 else 0x00)

// ECG 的PGA 增益
const val PGA_GAIN_1VV: Int = 0x00
/**
 * Gains 1, 2, 4 and 8 V/V map to codes 0 to 3, but 16 V/V maps to 0x07, not 0x04.
 */
const val PGA_GAIN_2VV: Int = 0x01
const val PGA_GAIN_4VV: Int = 0x02
const val PGA_GAIN_8VV: Int = 0x03
const val PGA_GAIN_16VV: Int = 0x07
// ECG 数据源
const val ECG_DATA_SRC_RAW: Int = 0x00
/**
 * Sources 1 and 2 carry a result, while 0 is raw data only.
 */
const val ECG_DATA_SRC_FILTERED_WITH_RESULT: Int = 0x01
const val ECG_DATA_SRC_RAW_WITH_RESULT: Int = 0x02


// LED 通道
const val PPG_LED_GREEN: Int = 0
const val PPG_LED_RED: Int = 1
const val PPG_LED_INFRARED: Int = 2
// PPG 采样率
const val PPG_SPS_25: Int = 0
/**
 * Each step up the code doubles the rate: code 0 is 25 samples per second, and code 3 is 200.
 */
const val PPG_SPS_50: Int = 1
const val PPG_SPS_100: Int = 2
const val PPG_SPS_200: Int = 3
