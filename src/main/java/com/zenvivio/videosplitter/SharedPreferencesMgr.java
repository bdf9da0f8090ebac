/*
 * Wraps a private preferences file holding two boolean flags. The first-use flag reads true once
 * and is then stored as false. The gold flag starts false and can only be switched on through this
 * class; SplitActivity reads it when it works out the user's package.
 */
package com.zenvivio.videosplitter;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesMgr {
    private SharedPreferences sharedPreferences;
    private final String SHARED_PREFERENCES_FILE_NAME = "com.example.videosplitterapp.shared_preferences";
    private final String IS_FIRST_TIME_KEY = "is_first_time_use";
    private final String IS_WIN_GOLD_PACKAGE = "is_win_gold_package";

    public SharedPreferencesMgr(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call stores false with a synchronous commit before returning true, so every later
     * call, from any instance, returns false until the app data is cleared.
     */
    public boolean isFirstTimeUse(){
        boolean firstTimeUse = sharedPreferences.getBoolean(IS_FIRST_TIME_KEY, true);
        if(firstTimeUse)
            sharedPreferences.edit().putBoolean(IS_FIRST_TIME_KEY, false).commit();
        return firstTimeUse;
    }

    public boolean isWinGoldPackage(){
        return sharedPreferences.getBoolean(IS_WIN_GOLD_PACKAGE, false);
    }

    /**
     * There is no matching method to clear the flag, so once set it stays true.
     */
    public void setWinGoldPackage(){
        sharedPreferences.edit().putBoolean(IS_WIN_GOLD_PACKAGE, true).commit();
    }
}
