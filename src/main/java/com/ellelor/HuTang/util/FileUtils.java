package com.ellelor.HuTang.util;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * 文件操作常用工具类（视频）
 *
 */
public class FileUtils {

    /**
     * 获取视频时长
     */
    public static Long getVideoDuration(String path){
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        // The duration metadata is milliseconds as text. If the value is missing, parseLong throws
        // NumberFormatException.
        return Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /**
     * 获取视频时长
     */
    public static Long getVideoDurationByUri(Uri uri){
        // Only the Uri's path component is used as the data source.
        String path = uri.getPath();
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        return Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}
