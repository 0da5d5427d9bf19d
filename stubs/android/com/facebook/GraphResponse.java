// Stand-in for the Facebook SDK's GraphResponse (Holly's stubs/, see README): the answer of a
// GraphRequest, read from the account data file.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
