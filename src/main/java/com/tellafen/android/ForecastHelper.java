/*
 * Keeps current weather, a four-day forecast and the time of the last forecast in one private
 * SharedPreferences file. Each public field has a getter/setter pair bound to a fixed key, and the
 * day-indexed pairs pick their key with a switch over days 0 to 3. Every read and write ends in
 * the key helpers at the bottom, which skip work when no preferences object exists and commit each
 * value on its own. Absent values come back as null for strings, Integer.MIN_VALUE for ints and 0
 * for the time. setDayofWeek stores a localized day name rather than the abbreviation it receives.
 */
package com.tellafen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class ForecastHelper
{
    /**
     * Every helper built from any Context of this app opens the same named file, so separate
     * instances see each other's writes.
     */
    private static final String PREFS_NAME = "TellaFenForecast";

    private static final String KEY_FORECAST_TIME = "forecast_time";
    private static final String KEY_CURRENT_CONDITION = "current_condition";
    private static final String KEY_CURRENT_TEMP = "current_temp";
    private static final String KEY_CURRENT_HIGH = "current_high";
    private static final String KEY_CURRENT_LOW = "current_low";
    private static final String KEY_CURRENT_WIND = "current_wind";
    private static final String KEY_CURRENT_HUMIDITY = "current_humidity";

    /**
     * Per-day keys follow the day<N>_<field> pattern for N from 0 to 3; the switches below know
     * only these four sets, so adding a day needs new keys and a new case in each switch.
     */
    private static final String KEY_DAY0_DAYOFWEEK = "day0_dayofweek";
    private static final String KEY_DAY0_CONDITION = "day0_condition";
    private static final String KEY_DAY0_HIGH = "day0_high";
    private static final String KEY_DAY0_LOW = "day0_low";

    private static final String KEY_DAY1_DAYOFWEEK = "day1_dayofweek";
    private static final String KEY_DAY1_CONDITION = "day1_condition";
    private static final String KEY_DAY1_HIGH = "day1_high";
    private static final String KEY_DAY1_LOW = "day1_low";

    private static final String KEY_DAY2_DAYOFWEEK = "day2_dayofweek";
    private static final String KEY_DAY2_CONDITION = "day2_condition";
    private static final String KEY_DAY2_HIGH = "day2_high";
    private static final String KEY_DAY2_LOW = "day2_low";

    private static final String KEY_DAY3_DAYOFWEEK = "day3_dayofweek";
    private static final String KEY_DAY3_CONDITION = "day3_condition";
    private static final String KEY_DAY3_HIGH = "day3_high";
    private static final String KEY_DAY3_LOW = "day3_low";

    /**
     * Both are set once in the constructor; the null checks in the helpers and in setDayofWeek
     * guard against them being absent.
     */
    private SharedPreferences mPrefs = null;
    private Resources mRes = null;

    public ForecastHelper(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        mRes = context.getResources();
    }

    // Current forecast fields
    public String getCurrentCondition()
    {
        return getStringKey(KEY_CURRENT_CONDITION);
    }

    public void setCurrentCondition(String val)
    {
        setStringKey(KEY_CURRENT_CONDITION, val);
    }

    public int getCurrentTemp()
    {
        return getIntKey(KEY_CURRENT_TEMP);
    }

    public void setCurrentTemp(int val)
    {
        setIntKey(KEY_CURRENT_TEMP, val);
    }

    public int getCurrentHigh()
    {
        return getIntKey(KEY_CURRENT_HIGH);
    }

    public void setCurrentHigh(int val)
    {
        setIntKey(KEY_CURRENT_HIGH, val);
    }

    public int getCurrentLow()
    {
        return getIntKey(KEY_CURRENT_LOW);
    }

    public void setCurrentLow(int val)
    {
        setIntKey(KEY_CURRENT_LOW, val);
    }

    public String getCurrentHumidity()
    {
        return getStringKey(KEY_CURRENT_HUMIDITY);
    }

    public void setCurrentHumidity(String val)
    {
        setStringKey(KEY_CURRENT_HUMIDITY, val);
    }

    public String getCurrentWind()
    {
        return getStringKey(KEY_CURRENT_WIND);
    }

    public void setCurrentWind(String val)
    {
        setStringKey(KEY_CURRENT_WIND, val);
    }

    // Forecast for 4 days
    public String getDayofWeek(int day)
    {
        String key = null;

        // Yields the localized name written by setDayofWeek, or null for a day outside 0 to 3 or a
        // day never stored.
        switch (day)
        {
            case 0:
                key = KEY_DAY0_DAYOFWEEK;
                break;
            case 1:
                key = KEY_DAY1_DAYOFWEEK;
                break;
            case 2:
                key = KEY_DAY2_DAYOFWEEK;
                break;
            case 3:
                key = KEY_DAY3_DAYOFWEEK;
                break;
            default:
                return null;
        }

        return getStringKey(key);
    }

    public void setDayofWeek(int day, String tmp)
    {
        // The resources are needed to translate the abbreviation, so without them nothing is
        // written.
        if (mRes == null)
            return;

        // The array must list at least seven names, Sunday first; a shorter one aborts the write.
        String[] dayofweeks = mRes.getStringArray(R.array.day_of_week);
        if ((dayofweeks == null) || (dayofweeks.length < 7))
            return;

        String val = null;
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_DAYOFWEEK;
                break;
            case 1:
                key = KEY_DAY1_DAYOFWEEK;
                break;
            case 2:
                key = KEY_DAY2_DAYOFWEEK;
                break;
            case 3:
                key = KEY_DAY3_DAYOFWEEK;
                break;
            default:
                return;
        }

        // Matching ignores case, so "tue" or "TUE" picks dayofweeks[2]. Unmatched text leaves val
        // null, and putString with null removes the key, so a later read returns null. tmp must
        // not be null or equalsIgnoreCase throws.
        if (tmp.equalsIgnoreCase("SUN"))
            val = dayofweeks[0];
        if (tmp.equalsIgnoreCase("MON"))
            val = dayofweeks[1];
        if (tmp.equalsIgnoreCase("TUE"))
            val = dayofweeks[2];
        if (tmp.equalsIgnoreCase("WED"))
            val = dayofweeks[3];
        if (tmp.equalsIgnoreCase("THU"))
            val = dayofweeks[4];
        if (tmp.equalsIgnoreCase("FRI"))
            val = dayofweeks[5];
        if (tmp.equalsIgnoreCase("SAT"))
            val = dayofweeks[6];

        setStringKey(key, val);
    }

    public String getCondition(int day)
    {
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_CONDITION;
                break;
            case 1:
                key = KEY_DAY1_CONDITION;
                break;
            case 2:
                key = KEY_DAY2_CONDITION;
                break;
            case 3:
                key = KEY_DAY3_CONDITION;
                break;
            default:
                return null;
        }

        return getStringKey(key);
    }

    public void setCondition(int day, String tmp)
    {
        // Condition text is stored exactly as given; a day outside 0 to 3 is dropped without a
        // write.
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_CONDITION;
                break;
            case 1:
                key = KEY_DAY1_CONDITION;
                break;
            case 2:
                key = KEY_DAY2_CONDITION;
                break;
            case 3:
                key = KEY_DAY3_CONDITION;
                break;
            default:
                return;
        }

        setStringKey(key, tmp);
    }

    public int getHigh(int day)
    {
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_HIGH;
                break;
            case 1:
                key = KEY_DAY1_HIGH;
                break;
            case 2:
                key = KEY_DAY2_HIGH;
                break;
            case 3:
                key = KEY_DAY3_HIGH;
                break;
            default:
                // Integer.MIN_VALUE is also what getIntKey returns for a missing key, so a caller
                // cannot tell a bad index from an unset value.
                return Integer.MIN_VALUE;
        }

        return getIntKey(key);
    }

    public void setHigh(int day, int tmp)
    {
        // A day outside 0 to 3 returns before any write, leaving stored highs unchanged.
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_HIGH;
                break;
            case 1:
                key = KEY_DAY1_HIGH;
                break;
            case 2:
                key = KEY_DAY2_HIGH;
                break;
            case 3:
                key = KEY_DAY3_HIGH;
                break;
            default:
                return;
        }

        setIntKey(key, tmp);
    }

    public int getLow(int day)
    {
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_LOW;
                break;
            case 1:
                key = KEY_DAY1_LOW;
                break;
            case 2:
                key = KEY_DAY2_LOW;
                break;
            case 3:
                key = KEY_DAY3_LOW;
                break;
            default:
                // Same sentinel as getHigh, for the same reason.
                return Integer.MIN_VALUE;
        }

        return getIntKey(key);
    }

    public void setLow(int day, int tmp)
    {
        String key = null;

        switch (day)
        {
            case 0:
                key = KEY_DAY0_LOW;
                break;
            case 1:
                key = KEY_DAY1_LOW;
                break;
            case 2:
                key = KEY_DAY2_LOW;
                break;
            case 3:
                key = KEY_DAY3_LOW;
                break;
            default:
                return;
        }

        setIntKey(key, tmp);
    }

    // Last forecast time
    public long getForecastTime()
    {
        // Reads as 0 when no forecast time has ever been stored.
        return getLongKey(KEY_FORECAST_TIME);
    }

    public void setForecastTime(long val)
    {
        setLongKey(KEY_FORECAST_TIME, val);
    }

    // Core functions
    private String getStringKey(String key)
    {
        // Returns null both when the preferences are absent and when the key is missing.
        return (mPrefs == null) ? null : mPrefs.getString(key, null);
    }

    public void setStringKey(String key, String val)
    {
        if (mPrefs != null)
        {
            // Each setter opens its own editor and commits synchronously, so saving a full
            // forecast costs one disk write per field, but each value is visible to readers as
            // soon as the call returns.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }

    public int getIntKey(String key)
    {
        // Integer.MIN_VALUE marks a missing value, so storing that exact number reads back the
        // same as never storing it.
        return (mPrefs == null) ? Integer.MIN_VALUE : mPrefs.getInt(key, Integer.MIN_VALUE);
    }

    public void setIntKey(String key, int val)
    {
        if (mPrefs != null)
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }

    public long getLongKey(String key)
    {
        // A missing key and a stored 0 look identical to callers.
        return (mPrefs == null) ? 0 : mPrefs.getLong(key, 0);
    }

    public void setLongKey(String key, long val)
    {
        if (mPrefs != null)
        {
            // Same one-field synchronous commit as the string and int setters.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, val);
            editor.commit();
        }
    }
}
