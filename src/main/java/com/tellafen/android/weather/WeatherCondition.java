package com.tellafen.android.weather;

/**
 * What every weather reply entry has: the day of week, the icon URL and the condition text.
 */
public class WeatherCondition
{
    /**
     * All three stay null until the parser sets them, so getters return null for a missing
     * element.
     */
    private String dayofWeek = null;
    private String iconURL = null;
    private String condition = null;

    public String getDayofWeek()
    {
        return dayofWeek;
    }

    public void setDayofWeek(String dayofWeek)
    {
        this.dayofWeek = dayofWeek;
    }

    public String getIconURL()
    {
        return iconURL;
    }

    public void setIconURL(String iconURL)
    {
        this.iconURL = iconURL;
    }

    public String getCondition()
    {
        return condition;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }
}
