/*
 * Parses one fixed XML reply with GoogleWeatherHandler through a namespace-aware SAX parser. The
 * test checks that forecast highs and lows are read in the unit that unit_system names, while
 * current temperatures come straight from temp_f and temp_c.
 */
package com.tellafen.android.weather;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GoogleWeatherHandlerTest {

	private static WeatherSet parse(String unitSystem) throws Exception {
		// Only unit_system changes between calls. The forecast low and high stay 10 and 20, the
		// current temp_f stays 50 and temp_c stays 10.
		String xml = "<xml_api_reply><weather><forecast_information><city data=\"Paris, Ile-de-France\"/>"
				+ "<unit_system data=\"" + unitSystem + "\"/></forecast_information>"
				+ "<current_conditions><condition data=\"Fog\"/><temp_f data=\"50\"/><temp_c data=\"10\"/></current_conditions>"
				+ "<forecast_conditions><day_of_week data=\"Mon\"/><low data=\"10\"/><high data=\"20\"/></forecast_conditions>"
				+ "</weather></xml_api_reply>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		GoogleWeatherHandler handler = new GoogleWeatherHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler.getWeatherSet();
	}

	@Test
	public void forecastTemperaturesFollowTheUnitSystem() throws Exception {
		WeatherSet us = parse("US");
		assertEquals("Paris, Ile-de-France", us.getCity());
		// Under US the 20 is Fahrenheit, so in Celsius it is (20 - 32) * 5 / 9, about -6.7, which
		// reads as -7.
		assertEquals(20, (int) us.getLastWeatherForecastCondition().getTempMax(false));
		assertEquals(-7, (int) us.getLastWeatherForecastCondition().getTempMax(true));

		WeatherSet si = parse("SI");
		// Under SI the 20 and 10 are Celsius, so they come back as 68 and 50 °F.
		assertEquals(68, (int) si.getLastWeatherForecastCondition().getTempMax(false));
		assertEquals(50, (int) si.getLastWeatherForecastCondition().getTempMin(false));
		assertEquals(50, (int) si.getWeatherCurrentCondition().getTemp(false));
		assertEquals(10, (int) si.getWeatherCurrentCondition().getTemp(true));
		assertEquals("Mon", si.getLastWeatherForecastCondition().getDayofWeek());
	}
}
