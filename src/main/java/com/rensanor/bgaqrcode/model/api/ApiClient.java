package com.rensanor.bgaqrcode.model.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shared Retrofit service. Each call names its full URL (@Url), so the base URL is only the one
 * Retrofit requires; callbacks run on the main thread, as the screens update their views there.
 */
public class ApiClient {
    public static final ApiService service = new Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(ApiService.class);
}
