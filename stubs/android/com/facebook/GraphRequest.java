// Stand-in for the Facebook SDK's GraphRequest (Holly's stubs/, see README): answers from the
// token's account data file instead of the Graph API. "me" gives the asked profile fields,
// "me/albums" the albums, "/{album}/photos" their photos, "/{photo}" its source as a file: URL
// (resolved against the account file's folder). Answers come on the main thread, like the SDK's.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = answer();
                } catch (Exception e) {
                    // Any failure, such as an unreadable account file or an album or photo entry
                    // without an id, ends here as an empty object, so the callback sees no error;
                    // the SDK instead hands back a response whose getError() is set and whose JSON
                    // object is null.
                    answer = new JSONObject();
                }
                final GraphResponse response = new GraphResponse(answer);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }, "GraphRequest " + graphPath).start();
    }

    private JSONObject answer() throws Exception {
        JSONObject result = new JSONObject();
        if (accessToken == null || graphPath == null) {
            return result;
        }
        File file = accessToken.getAccountFile();
        JSONObject account = AccessToken.readAccount(file);
        JSONArray albums = account.optJSONArray("albums");
        if (albums == null) {
            albums = new JSONArray();
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        String[] parts = path.split("/");

        if (path.equals("me")) {
            String fields = parameters == null ? null : parameters.getString("fields");
            String[] names = fields == null ? new String[]{"id", "name"} : fields.split(",");
            for (String name : names) {
                name = name.trim();
                if (account.has(name) && !name.equals("permissions") && !name.equals("albums")) {
                    result.put(name, account.get(name));
                }
            }
        } else if (path.equals("me/albums")) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                data.put(new JSONObject().put("id", album.getString("id")).put("name", album.optString("name")));
            }
            // Every album comes back in this one data array with only its id and name and no
            // paging object, whatever fields were asked; the Graph API pages such lists.
            result.put("data", data);
        } else if (parts.length == 2 && parts[1].equals("photos")) {
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                if (album.getString("id").equals(parts[0])) {
                    JSONArray photos = album.optJSONArray("photos");
                    JSONArray data = new JSONArray();
                    for (int j = 0; photos != null && j < photos.length(); j++) {
                        data.put(new JSONObject().put("id", photos.getJSONObject(j).getString("id")));
                    }
                    result.put("data", data);
                }
            }
        } else if (parts.length == 1) {
            for (int i = 0; i < albums.length(); i++) {
                JSONArray photos = albums.getJSONObject(i).optJSONArray("photos");
                for (int j = 0; photos != null && j < photos.length(); j++) {
                    JSONObject photo = photos.getJSONObject(j);
                    if (photo.getString("id").equals(parts[0])) {
                        result.put("id", parts[0]);
                        result.put("source", sourceUrl(file, photo.getString("source")));
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /** A photo's source: a URL as it is, else a file next to the account file, as a file: URL. */
    private static String sourceUrl(File accountFile, String source) throws JSONException {
        if (source.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return source;
        }
        File photo = new File(source);
        if (!photo.isAbsolute()) {
            photo = new File(accountFile.getParentFile(), source);
        }
        return photo.toURI().toString();
    }
}
