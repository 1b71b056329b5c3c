/*
 * Keeps a version code and an alert count in the private updateinfo preferences file. commit
 * writes them synchronously, and the load methods return 0 when nothing was saved.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateInfoUtil {

    public static final String UPDATE_INFO = "updateinfo";

    public static void saveCurVCode(Context context, int vcode) {
        SharedPreferences preferences = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("vcode", vcode);
        editor.commit();
    }
    
    /**
     * Overwrites the stored count; to increment it, a caller must load the count, add to it and
     * save it again.
     */
    public static void saveCurAlertTimes(Context context,int times){
        SharedPreferences preferences = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("times", times);
        editor.commit();
    }

    public static int loadCurVCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        return preferences.getInt("vcode", 0);
    }
    
    public static int loadCurAlertTimes(Context context){
        SharedPreferences preferences = context.getSharedPreferences(UPDATE_INFO, Context.MODE_PRIVATE);
        return preferences.getInt("times", 0);
    }
}
