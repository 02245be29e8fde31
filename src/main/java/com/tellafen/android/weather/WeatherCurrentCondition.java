package com.tellafen.android.weather;

/**
 * The current conditions: temperature in both units as the reply gives them, humidity and wind.
 * Integer.MIN_VALUE means the temperature was never set.
 */
public class WeatherCurrentCondition extends WeatherCondition
{
    /**
     * Integer.MIN_VALUE marks an unset value, so callers compare against it rather than against
     * null.
     */
    private Integer tempCelcius = Integer.MIN_VALUE;
    private Integer tempFahrenheit = Integer.MIN_VALUE;
    private String humidity = null;
    private String windCondition = null;

    public Integer getTemp(boolean bCelcius)
    {
        // Neither unit is converted from the other. Each returns only what its own setter stored,
        // so one can be set while the other still reads MIN_VALUE.
        return (bCelcius ? tempCelcius : tempFahrenheit);
    }

    public void setTempCelcius(Integer temp)
    {
        this.tempCelcius = temp;
    }

    public void setTempFahrenheit(Integer temp)
    {
        this.tempFahrenheit = temp;
    }

    public String getHumidity()
    {
        return humidity;
    }

    public void setHumidity(String humidity)
    {
        this.humidity = humidity;
    }

    public String getWindCondition()
    {
        return windCondition;
    }

    public void setWindCondition(String windCondition)
    {
        this.windCondition = windCondition;
    }
}
