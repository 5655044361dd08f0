package com.zalratra.android.application;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.flurry.android.FlurryAgent;
import com.parse.Parse;
import com.zalratra.android.native_modules.NativeModulesPackage;
import com.zalratra.android.utility.RequestManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Process-wide set-up: the shared context, the Volley queue, Flurry, Parse and the React Native
 * host that ViewCache and the chat screen use.
 */
public class MHCClinicLocatorApplication extends Application implements ReactApplication {

    /**
     * Placeholder keys; the real ones are not part of the code base.
     */
    private static final String FLURRY_API_KEY = "FLURRY_API_KEY";
    private static final String PARSE_APPLICATION_ID = "PARSE_APPLICATION_ID";
    /**
     * Each call's URL goes through RequestManager.rewriteUrl when it is made, so it follows the
     * "backend.url" setting like every other request.
     */
    private static final String PARSE_SERVER_URL = "https://parse.example/parse/";

    /**
     * The application context, read by model classes that have no context of their own. Set
     * first in onCreate.
     */
    public static Context appContext;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The bridge modules of native_modules come with the main package.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new NativeModulesPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Every model fetch goes through this queue.
        RequestManager.init(this);

        // Flurry Analytics
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, FLURRY_API_KEY);

        // Parse push; MainActivity saves the installation with its channels.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(PARSE_APPLICATION_ID)
                .server(PARSE_SERVER_URL)
                .clientBuilder(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        return chain.proceed(request.newBuilder().url(RequestManager.rewriteUrl(request.url().toString())).build());
                    }
                }))
                .build());
    }
}
