// Stand-in for the Facebook SDK's AccessToken (Holly's stubs/, see README): the signed-in account
// of the account data file (setting holly.facebook.account, else stubs/facebook/account.json), its
// id and the permissions the file grants. The current token is kept in a private prefs file, so
// FacebookSdk.sdkInitialize restores it after an app restart.
package com.facebook;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    static final String PREFS = "com.facebook.stub";
    static final String PREF_FILE = "account_file";

    private static volatile AccessToken current;

    private final String userId;
    private final Set<String> permissions;
    private final File file;

    private AccessToken(String userId, Set<String> permissions, File file) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions);
        this.file = file;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes the token current (null signs out) and remembers its file for the next start. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREF_FILE, token == null ? null : token.file.getAbsolutePath())
                    .commit();
        }
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    // --- stand-in internals ---

    /** The account data file this token came from. */
    public File getAccountFile() {
        return file;
    }

    /** The file the login button signs in: setting holly.facebook.account, else stubs/facebook/account.json. */
    public static File accountFile() {
        return new File(System.getProperty("holly.facebook.account", "stubs/facebook/account.json"))
                .getAbsoluteFile();
    }

    /** Signs in the account of the file: its id and the permissions it grants. */
    public static AccessToken fromFile(File file) throws IOException, JSONException {
        JSONObject account = readAccount(file);
        Set<String> permissions = new HashSet<String>();
        JSONArray granted = account.optJSONArray("permissions");
        for (int i = 0; granted != null && i < granted.length(); i++) {
            permissions.add(granted.getString(i));
        }
        return new AccessToken(account.getString("id"), permissions, file.getAbsoluteFile());
    }

    public static JSONObject readAccount(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
