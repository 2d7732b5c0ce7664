// Stand-in for the MVPArms framework (not served): the OkHttp configuration hook.
package com.jess.arms.di.module;

import android.content.Context;

import okhttp3.OkHttpClient;

public class ClientModule {
    public interface OkhttpConfiguration {
        void configOkhttp(Context context, OkHttpClient.Builder builder);
    }
}
