/*
 * Holds one weather reply that callers fill in step by step. Each forecast day is appended empty
 * by addWeatherForecastCondition and then filled through getLastWeatherForecastCondition.
 */
package com.tellafen.android.weather;

import java.util.ArrayList;

/**
 * One parsed weather reply: the city, the current condition and the forecast days in the order
 * they came.
 */
public class WeatherSet
{
    private String city = null;
    private WeatherCurrentCondition weatherCurrentCondition = null;
    /**
     * Created empty, so the getter never returns null; it hands out this live list rather than a
     * copy.
     */
    private ArrayList<WeatherForecastCondition> weatherForecastConditions =
            new ArrayList<WeatherForecastCondition>();

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public WeatherCurrentCondition getWeatherCurrentCondition()
    {
        return weatherCurrentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition)
    {
        this.weatherCurrentCondition = weatherCurrentCondition;
    }

    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions()
    {
        return weatherForecastConditions;
    }

    public void addWeatherForecastCondition()
    {
        weatherForecastConditions.add(new WeatherForecastCondition());
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so addWeatherForecastCondition must come
     * first.
     */
    public WeatherForecastCondition getLastWeatherForecastCondition()
    {
        return weatherForecastConditions.get(weatherForecastConditions.size() - 1);
    }
}
