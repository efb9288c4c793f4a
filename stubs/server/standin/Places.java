package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the place data behind the geocoding and IP-lookup web services: the cities of
 * stubs/server/places.csv (read from the project directory), searched by name, by nearest
 * coordinates and by the caller's address.
 */
final class Places {

    /** The city answered to a caller on this machine (a loopback address): the first line of the file. */
    static final String LOCAL_CITY = "New York";

    static final class Place {
        final String name, region, country, countryCode, timeZone;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            countryCode = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            timeZone = f[6];
        }

        /** "Paris, Île-de-France, France"; the region is left out where it repeats the name. */
        String formatted() {
            return name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    private static List<Place> all;

    static synchronized List<Place> all() throws IOException {
        if (all == null) {
            List<Place> places = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/server/places.csv"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    places.add(new Place(line.split(",")));
                }
            }
            all = places;
        }
        return all;
    }

    /** Places whose formatted name contains the query, ignoring case. */
    static List<Place> search(String query) throws IOException {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place p : all()) {
            if (!q.isEmpty() && p.formatted().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The place nearest to the coordinates (great-circle distance). */
    static Place nearest(double lat, double lng) throws IOException {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : all()) {
            double a = Math.pow(Math.sin(Math.toRadians(p.lat - lat) / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat))
                    * Math.pow(Math.sin(Math.toRadians(p.lng - lng) / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = p;
            }
        }
        return best;
    }

    /**
     * The place of a caller's address: {@link #LOCAL_CITY} for this machine (loopback or a
     * private network), otherwise a place chosen from the address bytes, the same one each time.
     */
    static Place forAddress(InetAddress address) throws IOException {
        List<Place> places = all();
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            for (Place p : places) {
                if (p.name.equals(LOCAL_CITY)) {
                    return p;
                }
            }
        }
        int hash = 0;
        for (byte b : address.getAddress()) {
            hash = hash * 31 + (b & 0xff);
        }
        return places.get(Math.floorMod(hash, places.size()));
    }

    private Places() {
    }
}
