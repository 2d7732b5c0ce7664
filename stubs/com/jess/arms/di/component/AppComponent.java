// Stand-in for the MVPArms framework (not served): the Gson and Retrofit built from the GlobalConfigModule.
package com.jess.arms.di.component;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jess.arms.di.module.GlobalConfigModule;
import com.jess.arms.http.GlobalHttpHandler;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppComponent {
    private final Gson gson;
    private final Retrofit retrofit;

    public AppComponent(Context context, GlobalConfigModule config) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (config.gsonConfiguration != null) {
            config.gsonConfiguration.configGson(context, gsonBuilder);
        }
        gson = gsonBuilder.create();

        // OkHttp's default timeouts apply, whereas MVPArms's ClientModule sets its own connect and
        // read timeouts.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        GlobalHttpHandler handler = config.globalHttpHandler;
        if (handler != null) {
            client.addInterceptor(chain -> {
                Response response = chain.proceed(handler.onHttpRequestBefore(chain, chain.request()));
                return handler.onHttpResultResponse(bodyText(response), chain, response);
            });
        }
        for (Interceptor interceptor : config.interceptors) {
            client.addInterceptor(interceptor);
        }
        if (config.okhttpConfiguration != null) {
            config.okhttpConfiguration.configOkhttp(context, client);
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(config.baseUrl)
                .client(client.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /** A copy of the body for text and JSON responses (up to 1 MB); null for others. */
    private static String bodyText(Response response) throws IOException {
        MediaType type = response.body() == null ? null : response.body().contentType();
        if (type == null || !("text".equals(type.type()) || type.subtype().contains("json"))) {
            return null;
        }
        return response.peekBody(1024 * 1024).string();
    }

    public Gson gson() {
        return gson;
    }

    public Retrofit retrofit() {
        return retrofit;
    }
}
