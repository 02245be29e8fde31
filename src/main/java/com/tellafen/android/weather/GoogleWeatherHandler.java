/*
 * A SAX content handler that builds a WeatherSet while a document is parsed. Leaf elements are
 * read only from their data attribute, and element text is ignored. Flags record whether parsing
 * is inside the current-conditions or forecast block, so shared element names such as condition
 * and icon reach the right object. A current-conditions start installs a new current condition,
 * and each forecast start appends an entry that the following leaf elements fill. The set is read
 * through getWeatherSet once parsing ends.
 */
package com.tellafen.android.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherHandler extends DefaultHandler
{

    private static final String TAG_CURRENT = "current_conditions";
    private static final String TAG_CURRENT_TIME = "current_date_time";
    private static final String TAG_INFO = "forecast_information";
    private static final String TAG_CITY = "city";
    private static final String TAG_POSTAL = "postal_code";
    private static final String TAG_LATITUDE = "latitude_e6";
    private static final String TAG_LONGTITUDE = "longitude_e6";
    private static final String TAG_FORECAST = "forecast_conditions";
    private static final String TAG_FORECAST_DATE = "forecast_date";
    private static final String TAG_DAY = "day_of_week";
    private static final String TAG_LOW = "low";
    private static final String TAG_HIGH = "high";
    private static final String TAG_ICON = "icon";
    private static final String TAG_CONDITION = "condition";
    private static final String TAG_TEMPF = "temp_f";
    private static final String TAG_TEMPC = "temp_c";
    private static final String TAG_HUMIDITY = "humidity";
    private static final String TAG_WIND = "wind_condition";
    private static final String TAG_UNIT_SYSTEM = "unit_system";
    private final static String ATT_DATA = "data";

    private WeatherSet weatherSet = null;
    private boolean withinInfo = false;
    private boolean withinCurrent = false;
    private boolean withinForecast = false;
    /**
     * Set only by a unit_system element, so it affects only the low and high elements that come
     * after it. Current temperatures arrive as separate Fahrenheit and Celsius elements and don't
     * use it.
     */
    private boolean useCelsius = false;

    public WeatherSet getWeatherSet()
    {
        return weatherSet;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // A new set is created for every parse, so getWeatherSet returns null before any parse has
        // started.
        weatherSet = new WeatherSet();
    }

    @Override
    public void endDocument() throws SAXException
    {

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        if (localName.equals(TAG_INFO))
        {
            withinInfo = true;
        }
        else if (localName.equals(TAG_CURRENT))
        {
            weatherSet.setWeatherCurrentCondition(new WeatherCurrentCondition());
            withinCurrent = true;
        }
        else if (localName.equals(TAG_FORECAST))
        {
            // Later leaf elements write to getLastWeatherForecastCondition, so each forecast block
            // fills the entry added here, in document order.
            weatherSet.addWeatherForecastCondition();
            withinForecast = true;
        }
        else // simple structure
        {
            String value = atts.getValue(ATT_DATA);

            // Integer.MIN_VALUE stands for a missing or non-numeric data value, because parseInt
            // throws NumberFormatException on both null and text like "N/A". Temperature setters
            // then receive MIN_VALUE.
            int intValue = Integer.MIN_VALUE;
            try
            {
                intValue = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
            }

            if (localName.equals(TAG_CITY))
            {
                weatherSet.setCity(value);
            }
            else if (localName.equals(TAG_POSTAL))
            {
            }
            else if (localName.equals(TAG_LATITUDE))
            {
            }
            else if (localName.equals(TAG_LONGTITUDE))
            {
            }
            else if (localName.equals(TAG_FORECAST_DATE))
            {
            }
            else if (localName.equals(TAG_CURRENT_TIME))
            {
            }
            else if (localName.equals(TAG_UNIT_SYSTEM))
            {
                // Only the exact value "SI" switches to Celsius, and any other value leaves the
                // flag as it was.
                if (value.equals("SI"))
                    useCelsius = true;
            }
            else if (localName.equals(TAG_DAY))
            {
                // Inside the current block, day_of_week clears the day to null instead of storing
                // the value. Outside both blocks, the element is ignored.
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setDayofWeek(null);
                else if (withinForecast)
                    weatherSet.getLastWeatherForecastCondition().setDayofWeek(value);
            }
            else if (localName.equals(TAG_ICON))
            {
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setIconURL(value);
                else if (withinForecast)
                    weatherSet.getLastWeatherForecastCondition().setIconURL(value);

            }
            else if (localName.equals(TAG_CONDITION))
            {
                if (withinCurrent)
                    weatherSet.getWeatherCurrentCondition().setCondition(value);
                else if (withinForecast)
                    weatherSet.getLastWeatherForecastCondition().setCondition(value);
            }
            else if (localName.equals(TAG_TEMPF))
            {
                // temp_f, temp_c, humidity and wind_condition go to the current condition without
                // checking the flags, so they depend on a current_conditions element having
                // started before them.
                weatherSet.getWeatherCurrentCondition().setTempFahrenheit(intValue);
            }
            else if (localName.equals(TAG_TEMPC))
            {
                weatherSet.getWeatherCurrentCondition().setTempCelcius(intValue);
            }
            else if (localName.equals(TAG_HUMIDITY))
            {
                weatherSet.getWeatherCurrentCondition().setHumidity(value);
            }
            else if (localName.equals(TAG_WIND))
            {
                weatherSet.getWeatherCurrentCondition().setWindCondition(value);
            }
            else if (localName.equals(TAG_LOW))
            {
                // The unit flag tells the entry which scale intValue is in, so the entry can fill
                // both of its scales from this one number.
                weatherSet.getLastWeatherForecastCondition()
                        .setTempMin(intValue, useCelsius);
            }
            else if (localName.equals(TAG_HIGH))
            {
                weatherSet.getLastWeatherForecastCondition()
                        .setTempMax(intValue, useCelsius);
            }
		}
	}

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        // Clearing the flags here keeps elements that follow a closed block from being attributed
        // to it.
        if (localName.equals(TAG_INFO))
        {
            withinInfo = false;
        }
        else if (localName.equals(TAG_CURRENT))
        {
            withinCurrent = false;
        }
        else if (localName.equals(TAG_FORECAST))
        {
            withinForecast = false;
        }
    }

    /**
     * Left empty because every value is taken from attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
    }

}
