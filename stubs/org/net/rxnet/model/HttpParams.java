// Stand-in for RxNet's HttpParams (org.net.rxnet, never published): own code, written from the
// app's calls. Holds the common parameters that RxNet sends with every request.
package org.net.rxnet.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null) {
            params.put(key, value);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }
}
