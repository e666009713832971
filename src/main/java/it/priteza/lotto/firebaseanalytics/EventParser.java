/*
 * Turns the first element of a plugin argument array, a JSON string, into an EventData. The
 * event_type field becomes the event name after passing through EventTypeMapper, and each field of
 * the optional event_data object becomes a string parameter whose key passes through
 * ParamNameMapper. A null result means the event cannot be sent: null or empty input, unparseable
 * JSON, or a missing or empty event_type.
 */
package it.priteza.lotto.firebaseanalytics;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {


    public static EventData parse(JSONArray events) {

        EventData eventData = new EventData();

        Map<String, String> params;
        String event = null;

        if (events != null && events.length() > 0) {
            // optString turns a non-string first element into its string form, so an object
            // element still reaches the JSON parse below.
            event = events.optString(0);
        }

        JSONObject eventObj = null;

        if (event != null) {
            try {
                eventObj = new JSONObject(event);
            } catch (JSONException je) {
                Log.d("FirebaseAnalyticstEventHelper", "Unable to parse event object");
            }
        }

        String eventType = null;


        if (eventObj != null) {
            // optString yields an empty string for a missing field, which the mapper turns into
            // null.
            eventType = eventObj.optString("event_type");
            eventType = EventTypeMapper.mapEventType(eventType);
        }

        /*events without event_type are ignored and not sent*/
        if (eventType == null) {
            return null;
        }

        /*assign the event type*/
        eventData.setName(eventType);

        JSONObject eventDataJson = eventObj.optJSONObject("event_data");


        params = eventData.getParams();

        // Every field of event_data becomes a string parameter; nested objects are sent as their
        // JSON text. An event without event_data is sent with no parameters.
        if (eventDataJson == null) {
            return eventData;
        }

        for (Iterator<String> iterator = eventDataJson.keys(); iterator.hasNext(); ) {

            String paramName = iterator.next();
            String paramVal = eventDataJson.optString(paramName);
            // Names that map to the same key overwrite earlier ones; an empty name and a literal
            // unknown name collide this way.
            params.put(ParamNameMapper.mapParamName(paramName), paramVal);

        }

        return eventData;
    }

    /**
     * Map the event type from JS to Firebase
     */
    private static class EventTypeMapper {

        private static final Map<String, String> EVENT_TYPES = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put("screen_view", "screen_view");
        }});

        public static String mapEventType(String eventType) {

            // An empty type means no event; unmapped non-empty types pass through unchanged, e.g.
            // purchase stays purchase.
            if (eventType.length() == 0) {
                return null;
            }

            String val = EVENT_TYPES.get(eventType);

            if (val != null) {
                return val;
            }

            return eventType;

        }
    }


    /**
     * Map the param type from JS to Firebase
     */
    private static class ParamNameMapper {

        private static final Map<String, String> PARAM_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put("screen_name", "screen_name");
            put("screen_class", "screen_class");
        }});

        public static String mapParamName(String dataType) {

            // Empty parameter names are sent as unknown rather than dropped; other unmapped names
            // pass through unchanged.
            if (dataType.length() == 0) {
                return "unknown";
            }

            String val = PARAM_NAMES.get(dataType);

            if (val != null) {
                return val;
            }

            return dataType;


        }
    }
}
