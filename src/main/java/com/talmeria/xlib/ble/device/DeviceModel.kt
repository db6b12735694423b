package com.talmeria.xlib.ble.device

const val X_NAME = "AiDEX X"
const val LINX_NAME = "LinX"

/**
 * Evaluates to 1440.
 */
const val GLUCOSE_NUM_ONE_DAY = 15 * 24 * 4
/**
 * Milliseconds.
 */
const val DELAY_A_WHILE = 2000L

const val NOTIFY_DATA_CHANGE = 11111
const val NOTIFY_ENGINEERING_DATA_CHANGE = 22222
const val NOTIFY_CALIBRATION_DATA_CHANGE = 33333
