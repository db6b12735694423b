package com.ellelor.HuTang.util;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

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
        try {
            media.setDataSource(path);
            // The duration metadata is milliseconds as text. If the value is missing, parseLong
            // throws NumberFormatException.
            return Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            release(media);
        }
    }

    /**
     * 获取视频时长
     */
    public static Long getVideoDurationByUri(Uri uri){
        // Only the Uri's path component is used as the data source.
        return getVideoDuration(uri.getPath());
    }

    /** The retriever's native resources go, whether or not the duration was read. */
    private static void release(MediaMetadataRetriever media) {
        try {
            media.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
