/*
 * A forecast entry that keeps its low and high in both Fahrenheit and Celsius. Each setter takes
 * one value in either scale and derives the other through WeatherUtils.
 */
package com.tellafen.android.weather;

public class WeatherForecastCondition extends WeatherCondition
{
	/**
	 * Integer.MIN_VALUE marks a temperature that has not been set.
	 */
	private Integer tempMinFahrenheit = Integer.MIN_VALUE;
	private Integer tempMaxFahrenheit = Integer.MIN_VALUE;
	private Integer tempMinCelcius = Integer.MIN_VALUE;
	private Integer tempMaxCelcius = Integer.MIN_VALUE;
	
	public Integer getTempMin(boolean bCelcius)
	{
		return (bCelcius ? tempMinCelcius : tempMinFahrenheit);
	}

    public void setTempMin(Integer tempMin, boolean bCelcius)
    {
        // Both scales are written on every call, so the pair always reflects the latest value,
        // whichever scale it was given in.
        this.tempMinCelcius = (bCelcius ? tempMin : WeatherUtils.toCelsius(tempMin));
        this.tempMinFahrenheit = (bCelcius ? WeatherUtils.toFahrenheit(tempMin) : tempMin);
    }

	public Integer getTempMax(boolean bCelcius)
	{
		return (bCelcius ? tempMaxCelcius : tempMaxFahrenheit);
	}

    public void setTempMax(Integer tempMax,boolean bCelcius)
    {
        this.tempMaxCelcius = (bCelcius ? tempMax : WeatherUtils.toCelsius(tempMax));
        this.tempMaxFahrenheit = (bCelcius ? WeatherUtils.toFahrenheit(tempMax) : tempMax);
    }
}
