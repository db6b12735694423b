/*
 * Runs uploadCgmHistory, uploadCalHistory and uploadBgHistory in sequence, each finishing before
 * the next starts.
 */
package com.talmeria.xlib

import com.talmeria.xlib.db.TransmitterDAO
import com.talmeria.xlib.service.DataUploadUtil

internal suspend fun runMainServiceUploads(){
    DataUploadUtil.uploadCgmHistory()
    DataUploadUtil.uploadCalHistory()
    DataUploadUtil.uploadBgHistory()
    TransmitterDAO.queryNeedUpload()?.run {
        // Sensor info is uploaded only when sensorId is present and uploadState is not 2.
        if(sensorId != null && uploadState != 2){//not upload yet
            DataUploadUtil.uploadSensorInfo(this)
        }
    }
}
