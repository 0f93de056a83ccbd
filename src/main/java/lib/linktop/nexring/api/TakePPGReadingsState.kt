/*
 * Defines the three PPG reading states as Int constants, plus a source-retained IntDef annotation
 * that lets lint limit annotated Int values to them.
 */
package lib.linktop.nexring.api

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
@IntDef(STATE_TAKE_READINGS_NOT_STARTED, STATE_TAKING_READINGS, STATE_TAKING_READINGS_VALID)
annotation class TakePPGReadingsState

/**
 * 未开始测量。
 */
const val STATE_TAKE_READINGS_NOT_STARTED = 0

/**
 * 正在测量中。
 */
const val STATE_TAKING_READINGS = 1

/**
 * 正在测量中，且数据有效。
 */
const val STATE_TAKING_READINGS_VALID = 2
