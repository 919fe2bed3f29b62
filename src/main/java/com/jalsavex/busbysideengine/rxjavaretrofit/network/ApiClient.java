/*
 * Builds a Retrofit client for one of three base URLs read from string resources. Each client uses
 * Gson for bodies and RxJava for calls, and its OkHttp client adds an Authorization header to
 * every request. The header value is read from PreferencesHelper each time a request is sent, so a
 * key stored after a client was built still reaches later requests.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network;

import android.content.Context;

import com.jalsavex.busbysideengine.R;
import com.jalsavex.busbysideengine.location.PreferencesHelper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients for the backend, Slack and the ML service. Their base URLs are the
 * string settings baseUrl, baseUrlSlack and baseUrlSideMLv2, and every request carries the stored
 * "Bearer key" as Authorization.
 */
public class ApiClient {

    private static final ApiClient apiClient = new ApiClient();

    public static ApiClient getApiClient() {
        return apiClient;
    }

    public Retrofit getClient(Context context) {
        return build(context, context.getString(R.string.baseUrl));
    }

    public Retrofit getClientForSlack(Context context) {
        return build(context, context.getString(R.string.baseUrlSlack));
    }

    public Retrofit getClientForSideMLv2(Context context) {
        return build(context, context.getString(R.string.baseUrlSideMLv2));
    }

    /**
     * Every call builds a new OkHttpClient and Retrofit, and nothing is cached between calls.
     */
    private Retrofit build(Context context, String baseUrl) {
        // The interceptor captures the application context instead of the context passed in, so a
        // client that outlives an activity does not hold that activity.
        Context appContext = context.getApplicationContext();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", PreferencesHelper.getPreferencesHelper().getApiKey(appContext))
                        .build()))
                .build();
        // A base URL that has a path must end in a slash, or Retrofit's build throws.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
