/*
 * Sends messages to Android's Log under one fixed tag, but only while the static DraneVo.loggable
 * flag is true. The flag is read on each call, so changing it takes effect at once for later
 * calls.
 */
package com.dranevo.simple.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dranevo.simple.DraneVo;

/**
 * 日志输出
 */
@SuppressLint("LogUse")
public class Logger {

    /**
     * Every message shares this tag, so all of this library's output can be filtered together in
     * logcat.
     */
    private static final String TAG = "DraneVo";

    public static void d(String content){
        if(DraneVo.loggable)
            Log.d(TAG , content);
    }

    public static void e(String content){
        if(DraneVo.loggable)
            Log.e(TAG , content);
    }

    public static void i(String content){
        if(DraneVo.loggable)
            Log.i(TAG , content);
    }

    public static void v(String content){
        if(DraneVo.loggable)
            Log.v(TAG , content);
    }

    public static void w(String content){
        if(DraneVo.loggable)
            Log.w(TAG , content);
    }

    public static void d(String content , Throwable throwable){
        if(DraneVo.loggable)
            Log.d(TAG ,content,  throwable);
    }

    public static void e(String content , Throwable throwable){
        if(DraneVo.loggable)
            Log.e(TAG,content , throwable);
    }

    public static void w(String content , Throwable throwable){
        if(DraneVo.loggable)
            Log.w(TAG ,content,  throwable);
    }

    /**
     * Logs only the throwable at warn level, with no message text.
     */
    public static void w(Throwable tr){
        if(DraneVo.loggable)
            Log.w(TAG , tr);
    }
}
