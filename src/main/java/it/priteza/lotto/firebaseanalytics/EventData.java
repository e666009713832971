/*
 * Carries one analytics event: a name, null until set, and a mutable string parameter map that
 * callers fill through getParams.
 */
package it.priteza.lotto.firebaseanalytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventData implements Serializable {

    public String name = null;
    public Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> getParams() {
        return params;
    }


    public void setName(String eventType) {
        this.name = eventType;
    }

}
