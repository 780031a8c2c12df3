package com.lorrotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lorrotec.plugins.HeliTracker;
import com.lorrotec.plugins.SleepTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the Cordova host's part for the two plugins, under Robolectric playing Android: the host
 * activity, CordovaInterfaceImpl, privateInitialize with the service names, and execute with each
 * call's raw JSON arguments. Where the plugins ask Android to start, bind or stop a service or to
 * run a job, it does Android's part with Robolectric, and it lets queued work finish (main looper,
 * other loopers, the Cordova thread pool) before it returns.
 */
public class Host {
    public final CordovaActivity activity;
    public final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    /** Cordova's thread pool, counting the calls handed to it that have not finished. */
    private final AtomicInteger unfinished = new AtomicInteger();
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
        @Override
        public void execute(Runnable command) {
            unfinished.incrementAndGet();
            super.execute(command);
        }

        @Override
        protected void afterExecute(Runnable command, Throwable thrown) {
            unfinished.decrementAndGet();
        }
    };
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final Set<String> created = new HashSet<String>();
    private final Set<String> accuracyReported = new HashSet<String>();
    private int callbackIds = 0;
    private int startIds = 0;

    public Host(Intent launchIntent) {
        activity = Robolectric.buildActivity(CordovaActivity.class, launchIntent).get();
        // As on Android, unbinding a service calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, threadPool);
        plugins.put("HeliTracker", new HeliTracker());
        plugins.put("SleepTracker", new SleepTracker());
        for (Map.Entry<String, CordovaPlugin> plugin : plugins.entrySet()) {
            plugin.getValue().privateInitialize(plugin.getKey(), cordova, null, new CordovaPreferences());
        }
        SensorManager sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(10000);
            shadowOf(sensorManager).addSensor(sensor);
        }
        try {
            PackageInfo app = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo service : app.services) {
                prepare(service.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Executes one call as Cordova's PluginManager does; the list grows with later results. */
    public List<PluginResult> execute(String service, String action, String rawArgs) throws JSONException {
        Callback callback = new Callback("HostCallback" + (++callbackIds));
        if (!plugins.get(service).execute(action, rawArgs, callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        settle();
        return callback.results;
    }

    /** Runs what the last call queued, until nothing is left. */
    public void settle() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApplication = shadowOf(application);
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startIds);
                busy = true;
            }
            while ((intent = shadowApplication.getNextStoppedService()) != null) {
                busy |= destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<String>(services.keySet())) {
                if (created.contains(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    busy |= destroy(name);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            while (unfinished.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The device's sensor of that type measures the values, stamped the given time from now. As
     * Android does, each listener hears of the accuracy before the first event that carries it.
     */
    public void sense(int type, long millisFromNow, float... values) {
        SensorManager sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(type);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(System.nanoTime() + millisFromNow * 1000000L).build();
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            if (shadowOf(sensorManager).hasListener(listener, sensor)) {
                if (accuracyReported.add(listener.hashCode() + "/" + type)) {
                    listener.onAccuracyChanged(sensor, event.accuracy);
                }
                listener.onSensorChanged(event);
            }
        }
    }

    /** The running instance of a service, created when it is first needed. */
    public ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = prepare(className);
        if (created.add(className)) {
            controller.create();
        }
        return controller;
    }

    /**
     * The instance Android will run for a declared service. A connection that binds to it gets its
     * binder, once the service is created.
     */
    private ServiceController<? extends Service> prepare(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(className, controller);
            Application application = RuntimeEnvironment.getApplication();
            ComponentName component = new ComponentName(application, className);
            Intent intent = new Intent().setComponent(component);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    controller.get().onBind(intent));
        }
        return controller;
    }

    private boolean destroy(String className) {
        if (!created.remove(className)) {
            return false;
        }
        services.remove(className).destroy();
        prepare(className);
        return true;
    }

    /**
     * Runs the jobs enqueued so far, as Android's JobScheduler does when it decides to: it hands
     * each work item to its JobIntentService's onHandleWork, then the service ends.
     */
    public void runJobs() {
        List<Object[]> jobs;
        synchronized (EnqueuedJobs.pending) {
            jobs = new ArrayList<Object[]>(EnqueuedJobs.pending);
            EnqueuedJobs.pending.clear();
        }
        for (Object[] job : jobs) {
            String className = ((JobInfo) job[0]).getService().getClassName();
            ServiceController<? extends Service> controller = service(className);
            try {
                Method onHandleWork = controller.get().getClass().getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(controller.get(), ((JobWorkItem) job[1]).getIntent());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            destroy(className);
            settle();
        }
    }

    /** A callback that keeps what the plugin sends, by CallbackContext's rules. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public Callback(String callbackId) {
            super(callbackId, null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            if (finished) {
                return;
            }
            finished = !pluginResult.getKeepCallback();
            results.add(pluginResult);
        }
    }
}
