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
 * the sun's position for sunrise, sunset and the UV index, and the moon's age. Temperatures in
 * degrees Fahrenheit, times in seconds since 1970, fractions from 0 to 1, wind in mph, pressure in
 * hPa, visibility in miles. The time zone is the one of the nearest place of places.csv.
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
        String zone = Places.nearest(lat, lng).timeZone;
        JsonObject json = new JsonObject();
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lng);
        json.addProperty("timezone", zone);
        json.addProperty("offset", TimeZone.getTimeZone(zone).getOffset(now * 1000) / 3600000.0);
        json.add("currently", point(now));

        JsonArray hours = new JsonArray();
        long hour = now - now % 3600;
        for (int i = 0; i < 49; i++) {
            hours.add(point(hour + i * 3600L));
        }
        json.add("hourly", block(hours.get(0).getAsJsonObject(), hours));

        JsonArray days = new JsonArray();
        LocalDate today = Instant.ofEpochSecond(now).atZone(ZoneId.of(zone)).toLocalDate();
        for (int i = 0; i < 8; i++) {
            long start = today.plusDays(i).atStartOfDay(ZoneId.of(zone)).toEpochSecond();
            days.add(day(start, today.plusDays(i + 1).atStartOfDay(ZoneId.of(zone)).toEpochSecond()));
        }
        json.add("daily", block(days.get(0).getAsJsonObject(), days));
        return json;
    }

    private static JsonObject block(JsonObject first, JsonArray data) {
        JsonObject block = new JsonObject();
        block.addProperty("summary", first.get("summary").getAsString());
        block.addProperty("icon", first.get("icon").getAsString());
        block.add("data", data);
        return block;
    }

    /** The weather at one moment (the "currently" object and each hour). */
    private JsonObject point(long t) {
        double c = temperature(t), cloud = cloudCover(t), rain = precipProbability(cloud);
        double humidity = humidity(cloud), wind = windSpeed(t);
        JsonObject p = new JsonObject();
        p.addProperty("time", t);
        p.addProperty("summary", summary(c, cloud, rain, humidity, wind));
        p.addProperty("icon", icon(c, cloud, rain, wind, sunElevation(t) > 0));
        p.addProperty("precipIntensity", round(rain * rain * 0.2, 3));
        p.addProperty("precipProbability", round(rain, 2));
        p.addProperty("precipType", c <= 0 ? "snow" : "rain");
        p.addProperty("temperature", fahrenheit(c));
        p.addProperty("apparentTemperature", fahrenheit(apparent(c, humidity, wind)));
        p.addProperty("dewPoint", fahrenheit(c - (1 - humidity) * 20));
        p.addProperty("humidity", round(humidity, 2));
        p.addProperty("pressure", round(1013 - 20 * (cloud - 0.5), 1));
        p.addProperty("windSpeed", round(wind, 2));
        p.addProperty("windBearing", windBearing(t));
        p.addProperty("cloudCover", round(cloud, 2));
        p.addProperty("uvIndex", uvIndex(t, cloud));
        p.addProperty("visibility", round(10 - 7 * rain, 2));
        p.addProperty("ozone", round(300 + 20 * Math.sin(t / DAY / 9 + lng), 1));
        return p;
    }

    /** One day, from local midnight to the next, sampled each hour. */
    private JsonObject day(long start, long end) {
        double max = -1000, min = 1000, cloud = 0, rain = 0, humidity = 0, wind = 0, uv = 0;
        long maxTime = start, minTime = start, uvTime = start;
        int n = 0;
        for (long t = start; t < end; t += 3600, n++) {
            double c = temperature(t);
            if (c > max) {
                max = c;
                maxTime = t;
            }
            if (c < min) {
                min = c;
                minTime = t;
            }
            if (uvIndex(t, cloudCover(t)) > uv) {
                uv = uvIndex(t, cloudCover(t));
                uvTime = t;
            }
            cloud += cloudCover(t);
            rain = Math.max(rain, precipProbability(cloudCover(t)));
            humidity += humidity(cloudCover(t));
            wind += windSpeed(t);
        }
        cloud /= n;
        humidity /= n;
        wind /= n;
        long noon = start + (end - start) / 2;
        double mid = (max + min) / 2;
        double hourAngle = sunriseHourAngle(noon);
        double solarNoon = Math.floor(noon / DAY) * DAY + (12 - lng / 15) * 3600;
        if (solarNoon < start) {
            solarNoon += DAY;
        } else if (solarNoon >= end) {
            solarNoon -= DAY;
        }
        JsonObject d = new JsonObject();
        d.addProperty("time", start);
        d.addProperty("summary", summary(mid, cloud, rain, humidity, wind));
        d.addProperty("icon", icon(mid, cloud, rain, wind, true));
        d.addProperty("sunriseTime", Math.round(solarNoon - hourAngle / 15 * 3600));
        d.addProperty("sunsetTime", Math.round(solarNoon + hourAngle / 15 * 3600));
        d.addProperty("moonPhase", round(moonPhase(noon), 2));
        d.addProperty("precipIntensity", round(rain * rain * 0.2, 3));
        d.addProperty("precipProbability", round(rain, 2));
        d.addProperty("precipType", mid <= 0 ? "snow" : "rain");
        d.addProperty("temperatureHigh", fahrenheit(max));
        d.addProperty("temperatureHighTime", maxTime);
        d.addProperty("temperatureLow", fahrenheit(min));
        d.addProperty("temperatureLowTime", minTime);
        d.addProperty("temperatureMax", fahrenheit(max));
        d.addProperty("temperatureMaxTime", maxTime);
        d.addProperty("temperatureMin", fahrenheit(min));
        d.addProperty("temperatureMinTime", minTime);
        d.addProperty("apparentTemperatureMax", fahrenheit(apparent(max, humidity, wind)));
        d.addProperty("apparentTemperatureMin", fahrenheit(apparent(min, humidity, wind)));
        d.addProperty("dewPoint", fahrenheit(mid - (1 - humidity) * 20));
        d.addProperty("humidity", round(humidity, 2));
        d.addProperty("pressure", round(1013 - 20 * (cloud - 0.5), 1));
        d.addProperty("windSpeed", round(wind, 2));
        d.addProperty("windBearing", windBearing(noon));
        d.addProperty("cloudCover", round(cloud, 2));
        d.addProperty("uvIndex", (int) uv);
        d.addProperty("uvIndexTime", uvTime);
        d.addProperty("visibility", round(10 - 7 * rain, 2));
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

    private int uvIndex(long t, double cloud) {
        return (int) Math.round(Math.max(0, Math.sin(Math.toRadians(sunElevation(t)))) * 11 * (1 - 0.6 * cloud));
    }

    private static double apparent(double c, double humidity, double wind) {
        return c - (c < 10 ? wind * 0.25 : 0) + (c > 26 ? (humidity - 0.4) * 8 : 0);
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
