package com.tellafen.android.weather;

import java.util.Date;

/**
 * Works out sunrise and sunset at a place with the standard sunrise equation (solar declination
 * and the equation of time), for the solar day whose noon lies nearest the given time, so that
 * the answer holds at any longitude.
 */
public class SunriseSunset
{
    private static final double MILLIS_PER_DAY = 86400000.0;
    private static final double JULIAN_UNIX_EPOCH = 2440587.5;
    private static final double JULIAN_2000 = 2451545.0;
    /** The sun's altitude at rise and set: refraction plus the radius of its disc, in degrees. */
    private static final double SUN_ALTITUDE = -0.833;
    private static final double EARTH_TILT = 23.44;

    private final double latitude;
    private final double longitude;
    private final Date now;
    private final double timezone;

    private double julianNow;
    private double julianSunrise;
    private double julianSunset;

    /**
     * @param latitude degrees, north positive
     * @param longitude degrees, east positive
     * @param now the time to judge; its clock reads timezone hours ahead of UTC
     * @param timezone the offset of now's clock from UTC, in hours
     */
    public SunriseSunset(double latitude, double longitude, Date now, double timezone)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.now = now;
        this.timezone = timezone;
    }

    /**
     * Returns false where the sun neither rises nor sets that day (polar day or night).
     */
    public boolean doCalculation()
    {
        // Converts epoch milliseconds to a Julian date. For example, getTime() of 0 with timezone
        // 0 gives 2440587.5.
        julianNow = (now.getTime() - timezone * 3600000.0) / MILLIS_PER_DAY + JULIAN_UNIX_EPOCH;

        // Days since J2000 of the local mean solar noon nearest now
        double day = Math.round(julianNow - JULIAN_2000 - 0.0009 + longitude / 360.0);
        double meanNoon = day + 0.0009 - longitude / 360.0;

        // For a negative meanNoon the remainder is negative, which sin and cos accept unchanged.
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360.0);
        double center = 1.9148 * Math.sin(anomaly) + 0.0200 * Math.sin(2 * anomaly)
                + 0.0003 * Math.sin(3 * anomaly);
        double eclipticLongitude = Math.toRadians(
                (Math.toDegrees(anomaly) + center + 180.0 + 102.9372) % 360.0);

        // Solar noon, corrected by the equation of time
        double transit = JULIAN_2000 + meanNoon + 0.0053 * Math.sin(anomaly)
                - 0.0069 * Math.sin(2 * eclipticLongitude);

        double sinDeclination = Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(EARTH_TILT));
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double lat = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(Math.toRadians(SUN_ALTITUDE)) - Math.sin(lat) * sinDeclination)
                / (Math.cos(lat) * cosDeclination);
        // Past ±1 the sun never crosses the rise altitude: below -1 it stays up, above 1 it stays
        // down. The sunrise and sunset fields then keep their earlier values.
        if (cosHourAngle < -1.0 || cosHourAngle > 1.0)
        {
            return false;
        }

        // Converts the hour angle from degrees to a fraction of a day. For example, 90° gives
        // 0.25, so sunrise and sunset fall six hours either side of transit.
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) / 360.0;
        julianSunrise = transit - halfDay;
        julianSunset = transit + halfDay;
        return true;
    }

    /**
     * Whether now lies between sunrise and sunset; valid after doCalculation() returned true.
     */
    public boolean isDaytime()
    {
        // The interval is half open, so the instant of sunset already counts as night.
        return julianNow >= julianSunrise && julianNow < julianSunset;
    }
}
