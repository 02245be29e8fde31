/*
 * Downloads a weather XML document for a postal code and parses it with GoogleWeatherHandler into
 * a WeatherSet held in a field. Callers can then write that set into ForecastHelper storage with
 * persist, or read a shortened city name with getCity. request must run first, and each call
 * clears the previous result before trying again. After a failed request, persist writes nothing
 * and getCity returns null. Temperatures are always stored in their Fahrenheit form.
 */
package com.tellafen.android.weather;

import android.content.Context;
import android.util.Log;

import com.tellafen.android.ForecastHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GoogleWeather
{

    private static final String TAG = GoogleWeather.class.getSimpleName();

    private static final String GOOGLE_WEATHER_API = "http://www.google.com/ig/api?hl=en_US&weather=";

    private final String postal;
    private Context context;
    private WeatherSet weatherSet;

    public GoogleWeather(Context context, String postal)
    {
        this.context = context;
        this.postal = postal;
        this.weatherSet = null;
    }

    /**
     * Returns false without touching the network when postal is null. Any exception from URL
     * building, I/O or parsing is printed and turns the result into false, so callers only see the
     * boolean.
     */
    public boolean request()
    {
        weatherSet = null;
        if (postal == null)
        {
            return false;
        }
        URL url = null;
        InputStream is = null;
        try
        {
            // The postal code is URL-encoded before it is appended to the query, so spaces and
            // commas in it stay inside the weather parameter.
            url = new URL(GOOGLE_WEATHER_API+URLEncoder.encode(postal));
            Log.d(TAG, GOOGLE_WEATHER_API+URLEncoder.encode(postal));

            is = url.openStream();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities from the downloaded document
            try
            {
                // These settings sit in their own try so that a parser which rejects either
                // feature still parses, instead of failing the whole request.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignore)
            {
            }
            GoogleWeatherHandler gwh = new GoogleWeatherHandler();
            xr.setContentHandler(gwh);
            // The bytes are decoded as ISO-8859-1 by this Reader, and the parser reads characters
            // from it rather than choosing an encoding itself.
            Reader reader = new InputStreamReader(is, "ISO-8859-1");
            InputSource source = new InputSource(reader);
            xr.parse( source );
            // The handler creates its set in startDocument, so any parse that completes yields a
            // non-null set and a true result, even if no weather elements matched.
            weatherSet = gwh.getWeatherSet();


        }
        catch (Exception e)
        {
            e.printStackTrace();
            weatherSet = null;
        }
        finally
        {
            try
            {
                // If URL creation or openStream failed, is is still null, and the resulting
                // exception is swallowed here along with any close failure.
                is.close();
            } catch (Exception ignore)
            {
            }
        }
        return weatherSet != null;
    }


    /**
     * Writes the current condition first, then the forecast entries with indexes counting up from
     * 0 in the order the handler added them.
     */
    public void persist()
    {
        if ( weatherSet != null )
        {
            ForecastHelper fcHelper = new ForecastHelper(context);
            if (fcHelper != null)
            {
                // persist current condition
                WeatherCurrentCondition cc = weatherSet.getWeatherCurrentCondition();
                if ( cc != null )
                {
                    fcHelper.setCurrentCondition(cc.getCondition());
                    fcHelper.setCurrentTemp(cc.getTemp(false));
                    fcHelper.setCurrentHumidity(cc.getHumidity());
                    fcHelper.setCurrentWind(cc.getWindCondition());
                    // The forecast time is stamped only when the set has a current-condition
                    // block.
                    fcHelper.setForecastTime(System.currentTimeMillis());
                }

                int i = 0;
                for ( WeatherForecastCondition fc : weatherSet.getWeatherForecastConditions() )
                {
                    fcHelper.setDayofWeek ( i, fc.getDayofWeek() );
                    fcHelper.setCondition(i, fc.getCondition());
                    fcHelper.setHigh(i, fc.getTempMax(false));
                    fcHelper.setLow(i, fc.getTempMin(false));

                    // set the first entry into current condition
                    if ( i == 0 )
                    {
                        // The first forecast supplies today's high and low. It supplies the
                        // condition text only when the stored current condition is null or empty,
                        // for example when the document had no current block and nothing was
                        // stored before.
                        String current = fcHelper.getCurrentCondition();
                        if (current == null || current.length() == 0)
                        {
                            fcHelper.setCurrentCondition(fc.getCondition());
                        }

                        fcHelper.setCurrentHigh(fc.getTempMax(false));
                        fcHelper.setCurrentLow(fc.getTempMin(false));
                    }

                    i++;
                }
            }
        }
    }

    /**
     * Returns null when there is no set or the city is empty. When the part after ", " matches the
     * part before it, ignoring case, only the first part is returned. Otherwise the full string is
     * returned.
     */
    public String getCity()
    {
        String city = null;
        if ( weatherSet == null )
        {
            return null;
        }
        city = weatherSet.getCity();
        if ( city == null || city.length() == 0 )
        {
            return null;
        }

        String shortVersion = city;
        // get the short version
        int index = city.indexOf(',');
        if ( index != -1 )
        {
            shortVersion = city.substring(0, index);
            // compare with second half
            if (shortVersion == null || city.length() < index+2 || !shortVersion.equalsIgnoreCase(city.substring(index+2)))
            {
                shortVersion = city;
            }
        }
        return shortVersion;
    }

}
