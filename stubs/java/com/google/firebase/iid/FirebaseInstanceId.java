/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id): the real one registers
 * with Google's servers using the app's Firebase config, which this project does not have. Here the id
 * and token are made once on the device from random bytes, kept in SharedPreferences (so they stay the
 * same across runs until the app's data is cleared), and handed out through a Task.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * Like the real one it is bound to the running application (the real SDK gets it through its
     * init provider; here it is asked of the framework).
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    private static Context currentApplication() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
        if (application == null) {
            throw new IllegalStateException("no running application");
        }
        return application;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        String token = prefs.getString(KEY_TOKEN, null);
        if (id == null || token == null) {
            id = randomString(16);
            token = id + ":" + randomString(105);
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
        }
        final String resultId = id;
        final String resultToken = token;
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return resultId;
            }

            @Override
            public String getToken() {
                return resultToken;
            }
        });
    }

    private static String randomString(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
