// Stand-in for the MVPArms framework (not served): the options a ConfigModule gives the framework.
package com.jess.arms.di.module;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.jess.arms.http.GlobalHttpHandler;
import com.jess.arms.http.imageloader.glide.GlideImageLoaderStrategy;
import com.jess.arms.http.log.RequestInterceptor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public class GlobalConfigModule {
    public String baseUrl;
    public GlobalHttpHandler globalHttpHandler;
    public final List<Interceptor> interceptors = new ArrayList<>();
    public ClientModule.OkhttpConfiguration okhttpConfiguration;
    public GsonConfiguration gsonConfiguration;
    // Kept only: nothing here loads images, reports errors or logs requests.
    public GlideImageLoaderStrategy imageLoaderStrategy;
    public ResponseErrorListener responseErrorListener;
    public RequestInterceptor.Level printHttpLogLevel;

    public interface GsonConfiguration {
        void configGson(Context context, GsonBuilder builder);
    }

    public interface ResponseErrorListener {
        void handleResponseError(Context context, Throwable t);
    }

    public static class Builder {
        private final GlobalConfigModule module = new GlobalConfigModule();

        public Builder baseurl(String baseUrl) {
            // An empty or null URL is kept as given and fails only when Retrofit is built, whereas
            // MVPArms's builder throws at once.
            module.baseUrl = baseUrl;
            return this;
        }

        public Builder globalHttpHandler(GlobalHttpHandler handler) {
            module.globalHttpHandler = handler;
            return this;
        }

        public Builder imageLoaderStrategy(GlideImageLoaderStrategy strategy) {
            module.imageLoaderStrategy = strategy;
            return this;
        }

        public Builder responseErrorListener(ResponseErrorListener listener) {
            module.responseErrorListener = listener;
            return this;
        }

        public Builder printHttpLogLevel(RequestInterceptor.Level level) {
            module.printHttpLogLevel = level;
            return this;
        }

        public Builder okhttpConfiguration(ClientModule.OkhttpConfiguration configuration) {
            module.okhttpConfiguration = configuration;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            module.interceptors.add(interceptor);
            return this;
        }

        public Builder gsonConfiguration(GsonConfiguration configuration) {
            module.gsonConfiguration = configuration;
            return this;
        }

        public GlobalConfigModule build() {
            // Returns the very object the builder keeps filling, so later builder calls change it,
            // whereas MVPArms builds a new module.
            return module;
        }
    }
}
