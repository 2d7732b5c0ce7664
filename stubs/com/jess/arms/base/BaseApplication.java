// Stand-in for the MVPArms framework (not served): loads the manifest's ConfigModules and builds the AppComponent.
package com.jess.arms.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jess.arms.base.delegate.AppLifecycles;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.di.module.GlobalConfigModule;
import com.jess.arms.integration.ConfigModule;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    private final GlobalConfigModule.Builder options = new GlobalConfigModule.Builder();
    private final List<AppLifecycles> lifecycles = new ArrayList<>();
    private AppComponent appComponent;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Only applyOptions and injectAppLifecycle are called, so activity and fragment lifecycles
        // are never collected or registered, unlike MVPArms.
        for (ConfigModule module : loadConfigModules(base)) {
            module.applyOptions(base, options);
            module.injectAppLifecycle(base, lifecycles);
        }
        for (AppLifecycles lifecycle : lifecycles) {
            lifecycle.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = new AppComponent(this, options.build());
        for (AppLifecycles lifecycle : lifecycles) {
            lifecycle.onCreate(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (AppLifecycles lifecycle : lifecycles) {
            lifecycle.onTerminate(this);
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /** Every meta-data entry whose value is "ConfigModule" names a ConfigModule class. */
    private static List<ConfigModule> loadConfigModules(Context context) {
        List<ConfigModule> modules = new ArrayList<>();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if ("ConfigModule".equals(metaData.getString(key))) {
                        modules.add((ConfigModule) Class.forName(key).getDeclaredConstructor().newInstance());
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to load ConfigModule", e);
        }
        return modules;
    }
}
