/*
 * Supplies the app-wide framework configuration. It sets the base URL, the request handler that
 * adds headers, Glide for images, a response-error listener that does nothing, disabled HTTP
 * logging, 20-second OkHttp read and write timeouts, and a pass-through interceptor. It also
 * registers AppLifecycle, so the framework calls its startup hooks. No activity or fragment
 * lifecycle callbacks are added.
 */
package info.video.diload.app;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.jess.arms.base.delegate.AppLifecycles;
import com.jess.arms.di.module.GlobalConfigModule;
import com.jess.arms.http.imageloader.glide.GlideImageLoaderStrategy;
import com.jess.arms.http.log.RequestInterceptor;
import com.jess.arms.integration.ConfigModule;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class GlobalConfiguration implements ConfigModule {

    /**
     * The base URL set here must keep matching the prefix that ImeiHeaderInterceptor checks, or
     * backend requests will not get the imei header.
     */
    @Override
    public void applyOptions(Context context, GlobalConfigModule.Builder builder) {

        //使用 GlobalConfigModule 的 Builder 给框架配置一些配置参数
        //使用 baseurl 为框架配置全局的域名
        //使用 globalHttpHandler 为框架配置统一处理 Http 请求和响应的回调(可以甚至可以修改 Http 请求和响应的内容)
        //使用 responseErrorListener 为框架配置统一处理 Rxjava 请求的异常的回调
        builder
                .baseurl("http://backend.example/")
                .globalHttpHandler(new ImeiHeaderInterceptor())
                .imageLoaderStrategy(new GlideImageLoaderStrategy())
                .responseErrorListener((Context context1, Throwable t) -> {
                })
                .printHttpLogLevel(RequestInterceptor.Level.NONE)
                .okhttpConfiguration((context1, builder1) -> {
                    // The write and read timeouts are set separately; no connect timeout is set
                    // here.
                    builder1.writeTimeout(20, TimeUnit.SECONDS);
                    builder1.readTimeout(20, TimeUnit.SECONDS);
                    builder1.interceptors();
                })
                .addInterceptor(chain -> {
                    // The request is forwarded unchanged, so this interceptor has no effect on
                    // traffic.
                    Request request = chain.request();
                    return chain.proceed(request);
                })
                .gsonConfiguration((context1, builder1) -> {
                });
    }


    /**
     * Adding AppLifecycle here is what makes the framework call its attachBaseContext and
     * onCreate.
     */
    @Override
    public void injectAppLifecycle(Context context, List<AppLifecycles> list) {
        // app 的所有生命周期回调接口
        list.add(new AppLifecycle());
    }

    @Override
    public void injectActivityLifecycle(Context context, List<Application.ActivityLifecycleCallbacks> list) {
    }

    @Override
    public void injectFragmentLifecycle(Context context, List<FragmentManager.FragmentLifecycleCallbacks> list) {

    }
}
