package com.gallalio.android.usbcamera.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.PlatformEncoders;
import com.gallalio.android.usbcamera.USBCameraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (README "Start"): runs the app in Robolectric the way Android starts it and plays the
 * system's part around it. The Application comes first, then the launcher intent's activity; a few
 * seconds later the virtual USB camera is plugged in and the manifest's USB_DEVICE_ATTACHED
 * activity is started with the device (-Dstart.boot=true: the device boots instead of the launcher
 * being opened, BOOT_COMPLETED goes to the manifest's receivers). Started services are created and
 * bound, queued jobs run on their JobService, started activities
 * launched (singleTask ones get the intent), finishing ones paused, stopped and destroyed, while
 * the main looper runs in real time for -Dstart.seconds. Each screen shown, and each change such as
 * a toast or a finish, is written as a PNG to target/screens/. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Activity> shown = new ArrayList<>();
    private final File screens = new File("target/screens");
    private int shots;
    private int toasts;
    private boolean serverAnnounced;

    @Test
    public void start() throws Exception {
        final long seconds = Long.getLong("start.seconds", 60L);
        if (Boolean.parseBoolean(System.getProperty("start.log", "true")))
            ShadowLog.stream = System.out;
        screens.mkdirs();
        // Android unbinds without calling onServiceDisconnected.
        system.setUnbindServiceCallsOnServiceDisconnected(false);
        log("application " + app.getClass().getName() + " created, running " + seconds + " s");
        // The device: shared storage mounted in the legacy layout, where the app keeps its USBCamera
        // folder (Robolectric has no MediaStore provider) and which the user let it write earlier,
        // and the platform's H.264 and AAC encoders.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        system.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlatformEncoders.install();

        // -Dstart.prefs=key=value,...: settings a user made earlier (true/false are switches).
        final android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String pair : System.getProperty("start.prefs", "").split(",")) {
            final String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if ("true".equals(kv[1]) || "false".equals(kv[1])) prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else prefs.putString(kv[0], kv[1]);
            log("setting " + kv[0] + " = " + kv[1]);
        }
        prefs.commit();

        if (Boolean.getBoolean("start.boot")) {
            log("boot completed");
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        }

        final long start = System.nanoTime();
        final long attachAt = start + Math.min(5L, Math.max(1L, seconds / 3)) * 1_000_000_000L;
        final long end = start + seconds * 1_000_000_000L;
        boolean attached = false;
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            if (!attached && System.nanoTime() >= attachAt) {
                attached = true;
                attachCamera();
            }
            final long now = System.nanoTime();
            // The main looper's clock follows the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            runSystem();
            Thread.sleep(10L);
        }
        log("time is up: " + activities.size() + " activity(ies) and " + services.size() + " service(s) still running");
        for (ActivityController<? extends Activity> controller : activities)
            shot(controller.get(), "at-end", null);
    }

    /** The virtual camera is plugged in, and the system starts the app's attach activity with it. */
    private void attachCamera() throws Exception {
        final UsbDevice device = VirtualUsbCamera.attach();
        log("USB device attached: " + device.getProductName() + " " + device.getDeviceName());
        launch(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** One pass of the system: services started or stopped, activities started or finishing, toasts. */
    private void runSystem() throws Exception {
        handleServices();
        Intent intent;
        while ((intent = system.getNextStartedActivity()) != null)
            launch(intent);
        final List<Toast> shownToasts = system.getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            // ShadowToast keeps each toast's text in a private field.
            final String text = ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text");
            log("toast: " + text);
            if (!activities.isEmpty())
                shot(activities.get(activities.size() - 1).get(), "toast", text);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            final Activity activity = controller.get();
            if (activity.isFinishing()) {
                shot(activity, "finishing", null);
                controller.pause().stop().destroy();
                activities.remove(controller);
                log("activity " + activity.getClass().getSimpleName() + " destroyed");
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            final Service service = controller.get();
            if (!serverAnnounced && service instanceof USBCameraService && ((USBCameraService) service).cameraServer != null
                    && ((USBCameraService) service).cameraServer.running) {
                serverAnnounced = true;
                log("HTTP server running: http://127.0.0.1:" + ((USBCameraService) service).cameraServer.getHttpPort() + "/");
            }
        }
    }

    /** Creates the services asked for (and offers their binder to bindService) and runs queued jobs;
     *  destroys stopped services and those whose job finished. */
    private void handleServices() throws Exception {
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            final ComponentName component = intent.getComponent();
            if (component == null || services.containsKey(component.getClassName()))
                continue;
            final Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            final Service service = type.getDeclaredConstructor().newInstance();
            final ServiceController<? extends Service> controller = ServiceController.of(service, intent);
            // As the system's main thread does it: onCreate and onStartCommand, without running the
            // other queued work in between (ServiceController.create would).
            service.onCreate();
            service.onStartCommand(intent, 0, 1);
            services.put(component.getClassName(), controller);
            final IBinder binder = service.onBind(intent);
            system.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, binder);
            log("service " + type.getSimpleName() + " created and started");
        }
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // Taken off the pending list, as the system does with a one-off job it runs.
            app.getSystemService(JobScheduler.class).cancel(job.getId());
            final JobService service = Class.forName(job.getService().getClassName()).asSubclass(JobService.class).getDeclaredConstructor().newInstance();
            services.put(job.getService().getClassName(), ServiceController.of(service, null));
            service.onCreate();
            service.onStartJob(null);
            log("job service " + service.getClass().getSimpleName() + " created and its job started");
        }
        while ((intent = system.getNextStoppedService()) != null) {
            final ComponentName component = intent.getComponent();
            if (component != null)
                destroyService(component.getClassName(), "stopped");
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet()))
            if (shadowOf(entry.getValue().get()).isStoppedBySelf())
                destroyService(entry.getKey(), "stopped itself");
            else if (entry.getValue().get() instanceof JobService && shadowOf((JobService) entry.getValue().get()).getIsJobFinished())
                destroyService(entry.getKey(), "finished its job");
    }

    private void destroyService(String name, String why) {
        final ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
            log("service " + name.substring(name.lastIndexOf('.') + 1) + " " + why + " and destroyed");
        }
    }

    /** Starts the activity the intent resolves to, as the system does (singleTask: onNewIntent). */
    private void launch(Intent intent) throws Exception {
        // Robolectric routes requestPermissions to a permission controller that is not there: the
        // start answers as a user who allows, granting them and handing the result to the activity.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            final String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            log("permission request allowed: " + (names != null ? String.join(", ", names) : "?"));
            if (names == null || activities.isEmpty()) return;
            final Activity activity = activities.get(activities.size() - 1).get();
            system.grantPermissions(names);
            final int[] granted = new int[names.length];
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, names, granted);
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            // The launcher and the USB service match intent filters without the DEFAULT category.
            final List<ResolveInfo> matches = app.getPackageManager().queryIntentActivities(intent, 0);
            if (matches.isEmpty()) {
                log("no activity for " + intent);
                return;
            }
            final ResolveInfo info = matches.get(0);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        final ActivityInfo activityInfo = app.getPackageManager().getActivityInfo(component, 0);
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
            for (ActivityController<? extends Activity> running : activities)
                if (running.get().getClass().getName().equals(component.getClassName()) && !running.get().isFinishing()) {
                    log("new intent for " + component.getShortClassName() + ": " + intent.getAction());
                    running.newIntent(intent);
                    return;
                }
        log("launching " + component.getShortClassName() + " (" + intent.getAction() + ")");
        final Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        controller.create();
        handleServices();
        if (controller.get().isFinishing())
            return;
        controller.start().postCreate(null).resume();
        shown.add(controller.get());
        // What the window shows before the main looper runs on.
        shot(controller.get(), "shown", null);
        controller.visible();
    }

    /** The activity's window (and a toast with this text showing over it) as a PNG. */
    private void shot(Activity activity, String state, String toast) throws Exception {
        // Activities that finish in onCreate (the USB attach activity) never show a window.
        if (!shown.contains(activity))
            return;
        final View root = activity.getWindow().getDecorView();
        final int width = app.getResources().getDisplayMetrics().widthPixels;
        final int height = app.getResources().getDisplayMetrics().heightPixels;
        if (root.getWidth() != width || root.getHeight() != height) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (toast != null)
            drawToast(activity, canvas, width, height, toast);
        final File file = new File(screens, String.format("%02d-%s-%s.png", ++shots, activity.getClass().getSimpleName(), state));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("screen: " + file.getPath());
    }

    /** A text toast drawn the way the system window shows it: its layout, centred near the bottom. */
    private void drawToast(Activity activity, Canvas canvas, int width, int height, String text) {
        final int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        if (layout == 0)
            return;
        final View view = LayoutInflater.from(activity).inflate(layout, null);
        final TextView message = view.findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
        message.setText(text);
        view.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final float density = app.getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.translate((width - view.getMeasuredWidth()) / 2f, height - view.getMeasuredHeight() - 64 * density);
        view.draw(canvas);
        canvas.restore();
    }

    private static void log(String text) {
        System.out.println("[start] " + text);
    }
}
