package com.tellafen.android.weather;

import android.content.res.Resources;
import android.text.format.Time;

import com.tellafen.android.R;

import java.util.Date;
import java.util.Locale;

/**
 * A class for providing auxiliary methods for the Weather
 * implementations.
 */
public class WeatherUtils
{

    /**
     * Represents the beginning of daytime in 24 hour clock.
     */
    private static final int DAYTIME_BEGIN_HOUR = 6;

    /**
     * Represents the end of daytime in 24 hour clock.
     */
    private static final int DAYTIME_END_HOUR = 18;

    /**
     * This method is used for translating the specified weather condition
     * to what is defined by the specified locale. In case the specified
     * weather condition can't be translated, the incoming weather condition
     * is returned as is.
     * 
     * @param res Resources to use when looking up the translation
     * @param condition Weather condition to translate
     * @return The translated weather condition
     */
    public static String getWeatherCondition(Resources res, String condition)
    {
        // A null condition is treated as empty text, so the method returns "" rather than
        // throwing. An empty string matches no label below.
        if (condition == null)
        {
            condition = "";
        }
        String result = condition;
        // Matching uses the upper-cased copy, but result still holds the caller's original casing,
        // so an unknown condition comes back exactly as it was given. For example, "Light Fog" has
        // no match and is returned as "Light Fog".
        condition = condition.toUpperCase(Locale.US);

        // Every check below runs, with no early return. Each one keeps the previous result unless
        // its own label matches, and the labels are all distinct, so their order does not change
        // the outcome. Any new label must stay distinct from the others or the last match wins.
        result = condition.equals("SUNNY")
                ? res.getString(R.string.weather_sunny) : result;
        result = condition.equals("CLEAR")
                ? res.getString(R.string.weather_clear) : result;
        result = condition.equals("MOSTLY SUNNY")
                ? res.getString(R.string.weather_mostly_sunny)
                        : result;
        result = condition.equals("PARTLY CLOUDY")
                ? res.getString(R.string.weather_partly_cloudy)
                        : result;
        result = condition.equals("MOSTLY CLEAR")
                ? res.getString(R.string.weather_mostly_clear)
                        : result;
        result = condition.equals("PARTLY SUNNY")
                ? res.getString(R.string.weather_partly_sunny)
                        : result;
        result = condition.equals("MOSTLY CLOUDY")
                ? res.getString(R.string.weather_mostly_cloudy)
                        : result;
        result = condition.equals("PARTLY CLEAR")
                ? res.getString(R.string.weather_partly_clear)
                        : result;
        result = condition.equals("CLOUDY")
                ? res.getString(R.string.weather_cloudy)
                : result;
        result = condition.equals("OVERCAST")
                ? res.getString(R.string.weather_overcast)
                        : result;
        result = condition.equals("WINDY")
                ? res.getString(R.string.weather_windy)
                : result;
        result = condition.equals("FLURRIES")
                ? res.getString(R.string.weather_flurries)
                        : result;
        result = condition.equals("CHANCE OF RAIN")
                ? res.getString(R.string.weather_chance_of_rain)
                        : result;
        result = condition.equals("CHANCE OF SHOWERS")
                ? res.getString(R.string.weather_chance_of_showers)
                        : result;
        result = condition.equals("SCATTERED SHOWERS")
                ? res.getString(R.string.weather_scattered_showers)
                        : result;
        result = condition.equals("LIGHT RAIN")
                ? res.getString(R.string.weather_light_rain)
                        : result;
        result = condition.equals("SHOWERS")
                ? res.getString(R.string.weather_showers)
                        : result;
        result = condition.equals("DRIZZLE")
                ? res.getString(R.string.weather_drizzle)
                : result;
        result = condition.equals("RAIN")
                ? res.getString(R.string.weather_rain)
                : result;
        result = condition.equals("HEAVY RAIN")
                ? res.getString(R.string.weather_heavy_rain)
                        : result;
        result = condition.equals("STORM")
                ? res.getString(R.string.weather_storm)
                : result;
        result = condition.equals("THUNDERSTORM")
                ? res.getString(R.string.weather_thunderstorm)
                        : result;
        result = condition.equals("CHANCE OF STORM")
                ? res.getString(R.string.weather_chance_of_storm)
                        : result;
        result = condition.equals("CHANCE OF TSTORM")
                ? res.getString(R.string.weather_chance_of_tstorm)
                        : result;
        result = condition.equals("SCATTERED THUNDERSTORMS")
                ? res.getString(R.string.weather_scattered_thunderstorms)
                        : result;
        result = condition.equals("ISOLATED THUNDERSTORMS")
                ? res.getString(R.string.weather_isolated_thunderstorms)
                        : result;
        result = condition.equals("RAIN AND SNOW")
                ? res.getString(R.string.weather_rain_and_snow)
                        : result;
        result = condition.equals("FREEZING DRIZZLE")
                ? res.getString(R.string.weather_freezing_drizzle)
                        : result;
        result = condition.equals("SLEET")
                ? res.getString(R.string.weather_sleet)
                : result;
        result = condition.equals("CHANCE OF SNOW")
                ? res.getString(R.string.weather_chance_of_snow)
                        : result;
        result = condition.equals("MOSTLY CLOUDY WITH SNOW")
                ? res.getString(R.string.weather_mostly_cloudy_with_snow)
                        : result;
        result = condition.equals("LIGHT SNOW")
                ? res.getString(R.string.weather_light_snow)
                        : result;
        result = condition.equals("SNOW")
                ? res.getString(R.string.weather_snow)
                : result;
        result = condition.equals("ICY")
                ? res.getString(R.string.weather_icy)
                : result;
        result = condition.equals("MIST")
                ? res.getString(R.string.weather_mist)
                : result;
        result = condition.equals("DUST")
                ? res.getString(R.string.weather_dust)
                : result;
        result = condition.equals("FOG")
                ? res.getString(R.string.weather_fog)
                : result;
        result = condition.equals("SMOKE")
                ? res.getString(R.string.weather_smoke)
                : result;
        result = condition.equals("HAZE")
                ? res.getString(R.string.weather_haze)
                : result;
        result = condition.equals("HOT")
                ? res.getString(R.string.weather_hot)
                : result;

        return result;
    }

    /**
     * This method is used for retrieving the id of the icon resource to
     * show for the specified weather condition.
     * 
     * @param condition Weather condition to get icon for
     * @param daytime Indicating if it's daytime or not, used for some
     *        conditions
     * @return The resource id for the icon to show for the specified
     *         weather condition. 0 if no resource are found
     */
    public static int getWeatherIcon(String condition, boolean daytime)
    {
        // 0 is the "no icon" value. Callers must check for it, because any condition not listed
        // below, including an empty string, leaves the result at 0.
        int result = 0;
        if (condition == null)
        {
            result = 0;
        }
        else
        {
            condition = condition.toUpperCase(Locale.US);
            // The same no-early-return, last-match-wins chain is used here. These labels must stay
            // in step with the ones in getWeatherCondition, or a translated condition will have no
            // icon.
            result = condition.equals("SUNNY")
                    ? R.drawable.weather_sunny : result;
            // Only conditions that come with a night variant look at daytime. The others always
            // use the same drawable whatever the time of day.
            result = condition.equals("CLEAR")
                    ? (daytime ? R.drawable.weather_sunny
                    : R.drawable.weather_sunny_n)
                    : result;
            result = condition.equals("MOSTLY SUNNY")
                    ? R.drawable.weather_mostlysunny
                            : result;
            // PARTLY SUNNY uses the mostly-cloudy drawable with no night variant, while PARTLY
            // CLOUDY below uses mostly-sunny with a night variant.
            result = condition.equals("PARTLY SUNNY")
                    ? R.drawable.weather_mostlycloudy
                            : result;
            result = condition.equals("PARTLY CLOUDY")
                            || condition.equals("MOSTLY CLEAR")
                            ? (daytime ? R.drawable.weather_mostlysunny
                            : R.drawable.weather_mostlysunny_n)
                            : result;
            result = condition.equals("MOSTLY CLOUDY")
                            || condition.equals("PARTLY CLEAR")
                            ? (daytime ? R.drawable.weather_mostlycloudy
                            : R.drawable.weather_mostlycloudy_n)
                            : result;
            result = condition.equals("CLOUDY")
                            || condition.equals("OVERCAST")
                            ? R.drawable.weather_cloudy
                            : result;
            result = condition.equals("WINDY")
                            || condition.equals("FLURRIES")
                            ? R.drawable.weather_flurries
                            : result;
            result = condition.equals("CHANCE OF RAIN")
                            || condition.equals("CHANCE OF SHOWERS")
                            || condition.equals("SCATTERED SHOWERS")
                            ? (daytime ? R.drawable.weather_cloudyrain
                            : R.drawable.weather_cloudyrain_n)
                            : result;
            result = condition.equals("LIGHT RAIN")
                            || condition.equals("SHOWERS")
                            || condition.equals("DRIZZLE")
                            ? R.drawable.weather_lightrain
                            : result;
            result = condition.equals("RAIN")
                            || condition.equals("HEAVY RAIN")
                            ? R.drawable.weather_rain
                            : result;
            result = condition.equals("STORM")
                            || condition.equals("THUNDERSTORM")
                            ? R.drawable.weather_storm
                            : result;
            result = condition.equals("CHANCE OF STORM")
                            || condition.equals("CHANCE OF TSTORM")
                            || condition.equals("SCATTERED THUNDERSTORMS")
                            || condition.equals("ISOLATED THUNDERSTORMS")
                            ? (daytime ? R.drawable.weather_chancestorm
                            : R.drawable.weather_chancestorm_n)
                            : result;
            result = condition.equals("RAIN AND SNOW")
                            || condition.equals("FREEZING DRIZZLE")
                            || condition.equals("SLEET")
                            ? R.drawable.weather_icyrain
                            : result;
            result = condition.equals("CHANCE OF SNOW")
                            || condition.equals("MOSTLY CLOUDY WITH SNOW")
                            ? (daytime ? R.drawable.weather_chancesnow
                            : R.drawable.weather_chancesnow_n)
                            : result;
            result = condition.equals("LIGHT SNOW")
                            || condition.equals("SNOW")
                            || condition.equals("ICY")
                            ? R.drawable.weather_snow
                            : result;
            result = condition.equals("MIST")
                            || condition.equals("DUST")
                            || condition.equals("FOG")
                            || condition.equals("SMOKE")
                            || condition.equals("HAZE")
                            ? (daytime ? R.drawable.weather_fog
                            : R.drawable.weather_fog_n)
                            : result;
            // HOT reuses the daytime sunny icon even at night.
            result = condition.equals("HOT")
                            ? R.drawable.weather_sunny
                            : result;

        }

        return result;
    }

    /**
     * This method is used for retrieving the city in the specified
     * location. NOTE: some locations only consists of a city name,
     * without any following region and/or country.
     * 
     * @param location Location to parse and get the city from; the city
     *        is the part before the first comma
     * @return The city in the specified location. Null if the location
     *         is null
     */
    public static String getCityName(String location)
    {
        String result = null;

        if (location != null)
        {
            // Only the first comma counts, so "Springfield, IL, USA" gives "Springfield". The part
            // before the comma is not trimmed, and a leading comma gives an empty city.
            int commaIndex = location.indexOf(',');
            if (commaIndex == -1)
            {
                result = location;
            }
            else
            {
                result = location.substring(0, commaIndex);
            }
        }

        return result;
    }

    /**
     * This method is used for converting the specified temperature value
     * from Fahrenheit to Celsius.
     * 
     * @param tF The temperature to convert
     * @return The temperature in Celsius
     */
    public static int toCelsius(int tF)
    {
        // 0.5555556 approximates 5/9 as a float. For example, 100 F gives 55.56 * 1.0, which
        // rounds to 38. Math.round rounds halves upward, so -0.5 becomes 0.
        return Math.round(0.5555556F * (tF - 32));
    }

    /**
     * This method is used for converting the specified temperature value
     * from Celsius to Fahrenheit.
     * 
     * @param tC The temperature to convert
     * @return The temperature in Fahrenheit
     */
    public static int toFahrenheit(int tC)
    {
        // This is the inverse of toCelsius. A round trip can be off by one degree: 100 F becomes
        // 38 C, which becomes 100.4 F and rounds to 100, but 99 F becomes 37 C, which becomes 98.6
        // F and rounds to 99.
        return Math.round(1.8F * tC + 32.0F);
    }

    /**
     * Returns the specified temperature formatted as a string.
     * 
     * @param res resources
     * @param tF temperature in Fahrenheit to format
     * @param celsius true if the formatted temperature should be 
     * shown in Celsius
     * @return String representation of the specified temperature
     */
    public static String formatTemp(Resources res, int tF, boolean celsius)
    {
        String result;
        if (celsius)
        {
            // The input is always Fahrenheit. Conversion happens only for display, so the stored
            // value stays in Fahrenheit.
            int tC = toCelsius(tF);
            // The string resource must hold one integer format argument.
            result = res.getString(R.string.temperature_c, Integer
                    .valueOf(tC));
        }
        else
        {
            result = res.getString(R.string.temperature_f, Integer
                    .valueOf(tF));
        }

        return result;
    }

    /**
     * Returns the time of last midnight in ms since the epoch.
     * @return time of last midnight in ms since the epoch
     */
    public static long getLastMidnight()
    {
        Time time = new Time();
        time.setToNow();
        // Only hour, minute and second are cleared. The date stays today in the device's current
        // time zone, because a new Time uses the default zone.
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        // Passing false makes toMillis use the isDst value that setToNow filled in, instead of
        // ignoring it.
        long lastMidnight = time.toMillis(false);
        return lastMidnight;
    }

    /**
     * Returns true if it's daytime where the device currently is according
     * to a simple time-based calculation.
     * @return true if it's daytime according to the device time
     */
    public static boolean isDaytime()
    {
        Time now = new Time();
        now.setToNow();
        // Both ends are inclusive and only the hour is compared, so daytime runs from 06:00 up to
        // 18:59. For example, 18:45 counts as day, and 19:00 does not.
        return now.hour >= DAYTIME_BEGIN_HOUR && now.hour <= DAYTIME_END_HOUR;
    }

    /**
     * Returns true if it is daytime at the given location.
     * If the location is unknown (a coordinate is 0) or the calculation
     * fails, isDaytime() is used instead.
     * @param latitude the latitude of the location
     * @param longitude the longitude of the location
     * @param now the date and time of when it is daytime or not
     * @param timezone the time zone offset of the location
     * @return true if it is daytime according to the calculation
     */
    public static boolean isDaytime(double latitude, double longitude, 
            Date now, double timezone)
    {
        // A coordinate of exactly 0 is taken to mean "location unknown". As a result, points on
        // the equator or the prime meridian always use the clock-based check.
        if(latitude == 0 || longitude == 0)
        {
            return isDaytime();
        }
        SunriseSunset calc =  
            new SunriseSunset(latitude, longitude, now, timezone);
        // The result of isDaytime() on the calculator is used only when the calculation reports
        // success. On failure, for example where no sunrise can be worked out, the method falls
        // back to the fixed hours.
        if(calc.doCalculation())
        {
            return calc.isDaytime();
        }
        else
        {
            return isDaytime();
        }
    }
}
