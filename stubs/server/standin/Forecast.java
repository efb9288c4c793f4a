package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Stand-in for the forecast web service: the weather for a latitude and longitude, computed from
 * the coordinates and the time with a simple climate model (a yearly mean falling with latitude,
 * the season, the course of the day and slow weather swings that differ from place to place),
 * the sun's position for sunrise, sunset and the UV index, and the moon's age, in the fields that
 * models.weather.WeatherEntity reads. Temperatures in degrees Fahrenheit, times in seconds since
 * 1970, fractions from 0 to 1, wind in mph. The time zone is the one of the nearest place of
 * places.csv.
 */
final class Forecast {

    private static final double DAY = 86400;

    private final double lat, lng;

    private Forecast(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    static JsonObject at(double lat, double lng, long now) throws IOException {
        return new Forecast(lat, lng).build(now);
    }

    private JsonObject build(long now) throws IOException {
        ZoneId zone = ZoneId.of(Places.nearest(lat, lng).timeZone);
        JsonObject json = new JsonObject();
        json.addProperty("timezone", zone.getId());
        json.addProperty("offset", TimeZone.getTimeZone(zone).getOffset(now * 1000) / 3600000.0);
        JsonObject currently = point(now);
        currently.addProperty("humidity", round(humidity(cloudCover(now)), 2));
        currently.addProperty("windSpeed", round(windSpeed(now), 2));
        currently.addProperty("windBearing", windBearing(now));
        currently.addProperty("uvIndex", uvIndex(now));
        // Sea-level pressure in hPa, lower under clouds; rain in inches per hour once rain is likely.
        currently.addProperty("pressure", round(1016 - 14 * cloudCover(now) + 4 * Math.sin(now / DAY / 2.3 + lng), 1));
        currently.addProperty("precipIntensity", round(Math.max(0, precipProbability(cloudCover(now)) - 0.5) * 0.2, 3));
        json.add("currently", currently);

        JsonArray hours = new JsonArray();
        for (int i = 0; i < 49; i++) {
            hours.add(point(now - now % 3600 + i * 3600L));
        }
        json.add("hourly", data(hours));

        JsonArray days = new JsonArray();
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        for (int i = 0; i < 8; i++) {
            days.add(day(today.plusDays(i).atStartOfDay(zone).toEpochSecond(),
                    today.plusDays(i + 1).atStartOfDay(zone).toEpochSecond()));
        }
        json.add("daily", data(days));
        return json;
    }

    private static JsonObject data(JsonArray data) {
        JsonObject block = new JsonObject();
        block.add("data", data);
        return block;
    }

    /** The weather at one moment (the "currently" object and each hour). */
    private JsonObject point(long t) {
        double c = temperature(t), cloud = cloudCover(t), rain = precipProbability(cloud);
        JsonObject p = new JsonObject();
        p.addProperty("time", t);
        p.addProperty("summary", summary(c, cloud, rain, humidity(cloud), windSpeed(t)));
        p.addProperty("icon", icon(c, cloud, rain, windSpeed(t), sunElevation(t) > 0));
        p.addProperty("temperature", fahrenheit(c));
        p.addProperty("precipType", c <= 0 ? "snow" : "rain");
        p.addProperty("precipProbability", round(rain, 2));
        return p;
    }

    /** One day, from local midnight to the next, sampled each hour. */
    private JsonObject day(long start, long end) {
        double max = -1000, min = 1000, cloud = 0, rain = 0, humidity = 0, wind = 0;
        int n = 0;
        for (long t = start; t < end; t += 3600, n++) {
            max = Math.max(max, temperature(t));
            min = Math.min(min, temperature(t));
            cloud += cloudCover(t);
            rain = Math.max(rain, precipProbability(cloudCover(t)));
            humidity += humidity(cloudCover(t));
            wind += windSpeed(t);
        }
        double mid = (max + min) / 2;
        long noon = start + (end - start) / 2;
        double solarNoon = Math.floor(noon / DAY) * DAY + (12 - lng / 15) * 3600;
        solarNoon += solarNoon < start ? DAY : solarNoon >= end ? -DAY : 0;
        double halfDay = sunriseHourAngle(noon) / 15 * 3600;
        JsonObject d = new JsonObject();
        d.addProperty("time", start);
        d.addProperty("summary", summary(mid, cloud / n, rain, humidity / n, wind / n));
        d.addProperty("icon", icon(mid, cloud / n, rain, wind / n, true));
        d.addProperty("temperatureMin", fahrenheit(min));
        d.addProperty("temperatureMax", fahrenheit(max));
        d.addProperty("sunriseTime", Math.round(solarNoon - halfDay));
        d.addProperty("sunsetTime", Math.round(solarNoon + halfDay));
        d.addProperty("moonPhase", round(moonPhase(noon), 2));
        d.addProperty("precipProbability", round(rain, 2));
        return d;
    }

    /** Air temperature in °C at time t. */
    private double temperature(long t) {
        double days = t / DAY;
        double yearly = 28 - 0.0065 * lat * lat;
        // Coldest in late January in the north, in late July in the south.
        double season = -Math.cos(2 * Math.PI * (dayOfYear(t) - 20) / 365.25) * 0.15 * lat;
        double solarHour = ((t % DAY) / 3600.0 + lng / 15 + 48) % 24;
        double daily = 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double swing = 3 * Math.sin(days / 1.7 + lat * 0.3) + 2 * Math.sin(days / 3.1 + lng * 0.2);
        return yearly + season + daily + swing;
    }

    private double cloudCover(long t) {
        double days = t / DAY;
        double v = 0.5 + 0.35 * Math.sin(days / 1.3 + lng * 0.1) + 0.2 * Math.cos(days / 0.7 + lat * 0.2);
        return Math.max(0, Math.min(1, v));
    }

    private static double precipProbability(double cloud) {
        return Math.max(0, Math.min(1, (cloud - 0.6) * 2.5));
    }

    private static double humidity(double cloud) {
        return 0.4 + 0.55 * cloud;
    }

    private double windSpeed(long t) {
        return 3 + 10 * (0.5 + 0.5 * Math.sin(t / DAY / 0.9 + lat));
    }

    private int windBearing(long t) {
        return (int) Math.floorMod((long) (t / DAY * 40 + lng * 3), 360L);
    }

    private int uvIndex(long t) {
        double cloud = cloudCover(t);
        return (int) Math.round(Math.max(0, Math.sin(Math.toRadians(sunElevation(t)))) * 11 * (1 - 0.6 * cloud));
    }

    private static String summary(double c, double cloud, double rain, double humidity, double wind) {
        if (rain >= 0.5) {
            return c <= 0 ? "Snow" : c <= 2 ? "Sleet" : rain >= 0.75 ? "Rain" : "Light Rain";
        }
        if (wind >= 12) {
            return "Windy";
        }
        if (c >= 27 && humidity >= 0.7) {
            return "Humid";
        }
        return cloud < 0.2 ? "Clear" : cloud < 0.5 ? "Partly Cloudy" : cloud < 0.8 ? "Mostly Cloudy" : "Overcast";
    }

    private static String icon(double c, double cloud, double rain, double wind, boolean day) {
        if (rain >= 0.5) {
            return c <= 0 ? "snow" : c <= 2 ? "sleet" : "rain";
        }
        if (wind >= 12) {
            return "wind";
        }
        if (cloud >= 0.8) {
            return "cloudy";
        }
        return (cloud < 0.2 ? "clear-" : "partly-cloudy-") + (day ? "day" : "night");
    }

    /** The sun's height above the horizon in degrees at time t. */
    private double sunElevation(long t) {
        double hourAngle = Math.toRadians(15 * ((t % DAY) / 3600.0 + lng / 15 - 12));
        double decl = declination(t), phi = Math.toRadians(lat);
        return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(hourAngle)));
    }

    /** Half the day's sunlit arc in degrees (0 in the polar night, 180 in the midnight sun). */
    private double sunriseHourAngle(long t) {
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(declination(t));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    private static double declination(long t) {
        return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear(t) + 10) / 365.25));
    }

    private static double dayOfYear(long t) {
        return Instant.ofEpochSecond(t).atZone(ZoneId.of("UTC")).getDayOfYear();
    }

    /** The moon's age as a fraction of the lunation: 0 new, 0.5 full (new moon of 6 Jan 2000, 18:14 UTC). */
    private static double moonPhase(long t) {
        double lunations = (t - 947182440L) / DAY / 29.530588853;
        return lunations - Math.floor(lunations);
    }

    private static double fahrenheit(double c) {
        return round(c * 9 / 5 + 32, 2);
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }
}
