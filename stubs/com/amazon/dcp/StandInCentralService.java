package com.amazon.dcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.amazon.dcp.common.BuildInfo;
import com.amazon.dcp.metrics.MetricsServiceIntentFactory;
import com.amazon.dcp.metrics.StandInMetricsService;
import com.amazon.dcp.ota.OTAConstants;
import com.amazon.dcp.ota.StandInOTAControlService;
import com.amazon.dcp.provider.PendingUpdatesContract;
import com.amazon.dcp.provider.StandInCentralProvider;
import com.amazon.dcp.settings.SettingsCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * STAND-IN, not part of the library: plays Android's part for the stand-in Central Service under Robolectric.
 * It installs package com.amazon.dcp with the app's signature, declares and registers its OTA and metrics
 * services and its providers, grants the app the permissions a client declares, and hands the intents the
 * app started to the metrics stand-in.
 */
public final class StandInCentralService {
    /** The permissions that a client of the OTA controller declares in its manifest. */
    public static final String[] CLIENT_PERMISSIONS = {
        OTAConstants.PERMISSION_OTA_CONTROLLER, "com.amazon.dcp.ota.permission.QUERY_PENDING_UPDATES"
    };

    public final StandInOTAControlService ota;
    public final StandInMetricsService metrics;
    private final Application mApplication;

    private StandInCentralService(final Application application) {
        mApplication = application;
        Robolectric.setupContentProvider(StandInCentralProvider.class, PendingUpdatesContract.AUTHORITY);
        Robolectric.setupContentProvider(StandInCentralProvider.class, SettingsCache.AUTHORITY);
        ota = new StandInOTAControlService(application.getContentResolver());
        metrics = new StandInMetricsService();
        register(new ComponentName(BuildInfo.DCP_PACKAGE_NAME, ota.getClass().getName()),
                OTAConstants.ACTION_OTA_CONTROLLER, ota);
        final ComponentName metricsService = new ComponentName(BuildInfo.DCP_PACKAGE_NAME,
                StandInMetricsService.class.getName());
        register(metricsService, MetricsServiceIntentFactory.ACTION_METRICS_SERVICE,
                metrics.onBind(new Intent(MetricsServiceIntentFactory.ACTION_METRICS_SERVICE)));
    }

    /**
     * Installs the Central Service with the given version code, signed like the app, and grants the app the
     * client permissions.
     */
    public static StandInCentralService install(final int versionCode) {
        final Application application = RuntimeEnvironment.getApplication();
        final ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        final Signature[] signatures = { new Signature("c0ffee") };
        final PackageInfo app = packageManager.getInternalMutablePackageInfo(application.getPackageName());
        app.signatures = signatures;
        app.requestedPermissions = CLIENT_PERMISSIONS;
        final PackageInfo dcp = new PackageInfo();
        dcp.packageName = BuildInfo.DCP_PACKAGE_NAME;
        dcp.versionCode = versionCode;
        dcp.signatures = signatures;
        packageManager.installPackage(dcp);
        return new StandInCentralService(application);
    }

    /** Stores a setting of the Central Service. */
    public void putSetting(final String key, final String value) {
        final ContentValues values = new ContentValues();
        values.put(SettingsCache.KEY, key);
        values.put(SettingsCache.VALUE, value);
        mApplication.getContentResolver().insert(SettingsCache.CONTENT_URI, values);
    }

    /** Hands each intent that the app started since the last call to the metrics stand-in. */
    public void deliverStartedServices() {
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            metrics.onStartCommand(intent, 0, ++startId);
        }
    }

    private void register(final ComponentName component, final String action, final IBinder binder) {
        final ShadowPackageManager packageManager = shadowOf(mApplication.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(action));
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(component), component, binder);
    }
}
