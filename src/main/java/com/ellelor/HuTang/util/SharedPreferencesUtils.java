/*
 * Stores and reads single values in one private preferences file, "share_date". The runtime class
 * of the value (on write) or of the default (on read) picks the typed setter or getter. Only
 * String, Integer, Boolean, Float and Long are handled. Any other type writes nothing on setParam
 * and gives null on getParam. Writes and removals use commit.
 */
package com.ellelor.HuTang.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 文件操作常用类
 */
public class SharedPreferencesUtils {

    private static final String FILE_NAME = "share_date";

    /**
     * 存储
     */
    public static void setParam(Context context, String key, Object o){
        // o must not be null, since its class picks the setter; for example, an Integer 5 goes
        // through putInt.
        String type = o.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sp.edit();

        if("String".equals(type)){
            editor.putString(key, (String)o);
        }
        else if("Integer".equals(type)){
            editor.putInt(key, (Integer)o);
        }
        else if("Boolean".equals(type)){
            editor.putBoolean(key, (Boolean)o);
        }
        else if("Float".equals(type)){
            editor.putFloat(key, (Float)o);
        }
        else if("Long".equals(type)){
            editor.putLong(key, (Long)o);
        }

        // Runs even when no branch matched, and then commits no change.
        editor.commit();
    }

    /*
     * 得到保存数据的方法
     */
    public static Object getParam(Context context, String key, Object defaultObject){
        // The default's class picks both the getter and the returned type, so callers cast to that
        // class. A null default throws here.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences= context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if("String".equals(type)){
            return sharedPreferences.getString(key, (String)defaultObject);
        }
        else if("Integer".equals(type)){
            return sharedPreferences.getInt(key, (Integer)defaultObject);
        }
        else if("Boolean".equals(type)){
            return sharedPreferences.getBoolean(key, (Boolean)defaultObject);
        }
        else if("Float".equals(type)){
            return sharedPreferences.getFloat(key, (Float)defaultObject);
        }
        else if("Long".equals(type)){
            return sharedPreferences.getLong(key, (Long)defaultObject);
        }

        // Reached for any other default class, whatever is stored under the key.
        return null;
    }

    /*
     * 清除所有内容
     */
    public static void clearAll(Context context) {
        SharedPreferences sharedPreferences= context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Empties only the share_date file, leaving other preference files alone.
        sharedPreferences.edit().clear().commit();
    }

    /*
     * 清除指定的key内容
     */
    public static void clear(Context context, String key) {
        SharedPreferences sharedPreferences= context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
