/*
 * Background loader that turns a free-text place query into a GeoResult and the time zone name of
 * that place, using the LocationIQ search and timezone endpoints under baseUrl. loadInBackground
 * runs the address lookup first, then feeds its coordinates into the time zone lookup; any network
 * or parse failure yields null. deliverResult caches whatever it delivers, and onStartLoading
 * hands back that cache instead of querying again, loading only while the cache is null.
 */
package app.geo;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import data.DataUtils;
import androidx.core.util.Pair;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoCoderLoader extends AsyncTaskLoader<Pair<GeoResult, String>> {

    /**
     * Base address of the geocoding service; the system property geocoder.url points it elsewhere.
     */
    public static String baseUrl = System.getProperty("geocoder.url", "https://eu1.locationiq.com/v1/");

    public static final Character SPACE = ' ';

    public final String query;
    /**
     * Last delivered value; null until a load succeeds, and null again after a failed one.
     */
    public Pair<GeoResult, String> result;
    public Thread worker;

    public GeoCoderLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    public static GeoResult lookupAddress(String address) throws IOException, InterruptedException, JSONException {

        // Encoded so that spaces and symbols in the query cannot break the URL; for example, "Main
        // St 5" becomes "Main+St+5".
        address = URLEncoder.encode(address, "UTF-8");

        // Only German results stay German; any other language, such as fr, falls back to en.
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("de"))
            lang = "en";

        String lIqResponse = DataUtils.download(baseUrl + "search.php?" +
                "key=" + "YOUR_LOCATIONIQ_API_KEY" +
                "&limit=1" +
                "&format=json" +
                "&addressdetails=1" +
                "&normalizecity=1" +
                "&accept-language=" + lang +
                "&q=" + address);

        // Only the first match is used; an empty array makes get(0) throw JSONException.
        JSONObject result = (JSONObject) (new JSONArray(lIqResponse)).get(0);
        double lat = result.getDouble("lat");
        double lon = result.getDouble("lon");
        // The Location only carries the coordinates; its provider name plays no part here.
        Location pos = new Location("dummyProvider");
        pos.setLatitude(lat);
        pos.setLongitude(lon);

        JSONObject ad = result.getJSONObject("address");
        StringBuilder shortAddress = new StringBuilder(20);

        // The street is the first present of road, cycleway and path.
        if (ad.has("road")) {
            shortAddress.append(ad.getString("road"));
        } else if (ad.has("cycleway")) {
            shortAddress.append(ad.getString("cycleway"));
        } else if (ad.has("path")) {
            shortAddress.append(ad.getString("path"));
        }

        // add house number
        if (ad.has("house_number")) {
            shortAddress.append(SPACE).append(ad.getString("house_number"));
        }

        // Add separator if something was appended.
        String sep = shortAddress.length() < 1 ? "" : ", ";

        // Worked case: road Hauptstr, house_number 5, postcode 10115, city Berlin and country_code
        // de give "Hauptstr 5, 10115 Berlin, DE"; with no street, the text starts at the postcode.
        if (ad.has("postcode")) {
            shortAddress.append(sep).append(ad.getString("postcode")).append(SPACE);
        } else {
            shortAddress.append(sep);
        }

        // add city
        if (ad.has("city")) {
            // The place name falls back from city through name, county and state_district to
            // state.
            shortAddress.append(ad.getString("city"));
        } else if (ad.has("name")) {
            shortAddress.append(ad.getString("name"));
        } else if (ad.has("county")) {
            shortAddress.append(ad.getString("county"));
        } else if (ad.has("state_district")) {
            shortAddress.append(ad.getString("state_district"));
        } else if (ad.has("state")) {
            shortAddress.append(ad.getString("state"));
        }

        // add country
        if (ad.has("country_code")) {
            shortAddress.append(", ").append(ad.getString("country_code").toUpperCase());
        }

        return new GeoResult(pos, shortAddress.toString(), null);
    }

    public static String lookupTimezone(double lat, double lon) throws IOException, InterruptedException, JSONException {
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("de"))
            lang = "en";
        String lIqResponse = DataUtils.download(baseUrl + "timezone.php?" +
                "key=" + "YOUR_LOCATIONIQ_API_KEY" +
                "&format=json" +
                "&accept-language=" + lang +
                "&lon=" + lon +
                "&lat=" + lat);
        JSONObject result = new JSONObject(lIqResponse);
        // A missing or JSON-null timezone entry gives null instead of an exception.
        return result.isNull("timezone") ? null : result.getJSONObject("timezone").getString("name");

    }


    public void deliverResult(Pair<GeoResult, String> data) {
        Log.i("Bop-MyGeoCoder", "deliverResult; result= " + data);
        // Kept so that onStartLoading can hand it back without a new lookup.
        result = data;
        super.deliverResult(data);
    }

    /**
     * Looks the address up, then the time zone of the place found; null when either fails.
     */
    @Override
    public Pair<GeoResult, String> loadInBackground() {
        try {
            GeoResult place = lookupAddress(query);
            // Uses the coordinates of the found place, so this second request runs only when the
            // first succeeds.
            String zone = lookupTimezone(place.location.getLatitude(), place.location.getLongitude());
            // A place without a time zone still gives a pair, with null as its second member.
            return new Pair<>(place, zone);
        } catch (IOException | InterruptedException | JSONException e) {
            Log.e("Bop-MyGeoCoder", "loadInBackground; " + e);
            return null;
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data from an earlier delivery is handed back at once; otherwise a load is forced.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }


}
