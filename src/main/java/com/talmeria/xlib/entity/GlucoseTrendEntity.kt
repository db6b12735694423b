package com.talmeria.xlib.entity

/**
 * Statistics of a set of readings: mean glucose (mg/dL), eHbA1c and GMI, time below / in / above
 * range (percent), LBGI, and per day the 10th to 90th percentiles, SD and CV.
 */
class GlucoseTrendEntity {
    var mbg: Double = 0.0
    var hba1c: Double = 0.0
    var lpt: Double = 0.0
    var mpt: Double = 0.0
    var hpt: Double = 0.0
    var lbgi: Double = 0.0
    var gmiPercentage: Double = 0.0
    var gmiMmolPerMol: Double = 0.0
    var dailyPrctile10: DoubleArray? = null
    var dailyPrctile25: DoubleArray? = null
    var dailyPrctile50: DoubleArray? = null
    var dailyPrctile75: DoubleArray? = null
    var dailyPrctile90: DoubleArray? = null
    var sdbg: DoubleArray? = null
    var cv: DoubleArray? = null
}
