package cn.renvodor.v6app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.common.io.ByteStreams;

import java.lang.reflect.Field;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the Android host here: Robolectric creates the Application
 * named in the manifest, then the launcher activity is started as Android starts it. Each plugin
 * call is the JSON message that Capacitor's JS bridge posts to the WebView's androidBridge
 * interface; the replies are the scripts that the bridge evaluates back into the WebView.
 *
 * Run by ./start (each argument one call); the tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final List<String> scripts = new ArrayList<>();
    private static WebView webView;
    private static Bridge bridge;
    private static String last;
    private static int checked;
    private static int nextCallbackId = 100;

    /**
     * Starts the manifest's launcher activity and returns it, resumed and visible. Robolectric
     * keeps libraries' static state from test to test, but gives each its own folders: the
     * storage roots that FileProvider keeps are dropped, as a new process starts without them.
     */
    public static MainActivity boot() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        scripts.clear();
        checked = 0;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        return activity;
    }

    /** The page that the bridge serves the WebView at the url it loaded (its root path). */
    public static String page() throws Exception {
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl().replaceAll("^(\\w+://[^/]+)$", "$1/"));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        return response == null ? null : new String(ByteStreams.toByteArray(response.getData()), StandardCharsets.UTF_8);
    }

    /** The ids of the plugins that the bridge holds, in its own order. */
    public static Set<String> pluginIds(MainActivity activity) throws Exception {
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        return ((Map<String, ?>) plugins.get(activity.getBridge())).keySet();
    }

    /** Every script that the bridge has evaluated in the WebView since boot(). */
    public static List<String> scripts() {
        return scripts;
    }

    /**
     * Posts one message to androidBridge, as the page does, and runs the main looper until the
     * plugin thread, which takes messages in order, has handled it.
     */
    public static void post(String json) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        AtomicBoolean handled = new AtomicBoolean();
        bridge.execute(() -> handled.set(true));
        long end = System.currentTimeMillis() + 5000;
        while (!handled.get() && System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * Returns the first script evaluated in the WebView that no earlier await has looked at and
     * that matches, running the main looper for it until the time runs out; null then.
     */
    public static String await(Predicate<String> wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            while (checked < scripts.size()) {
                String script = scripts.get(checked++);
                if (wanted.test(script)) {
                    return script;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            step();
        }
    }

    /** Runs one task of the main looper, or waits a moment, and records a new script. */
    private static void step() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        } else {
            sleep();
        }
        String now = shadowOf(webView).getLastEvaluatedJavascript();
        if (now != last && now != null) {
            last = now;
            scripts.add(now);
        }
    }

    /** Calls a plugin method through the bridge and returns the bridge's reply, or null. */
    public static String call(String pluginId, String method, String options) {
        String id = String.valueOf(nextCallbackId++);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return await(s -> s.contains("\"callbackId\":\"" + id + "\""), 5000);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void printStarted(Activity activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null
                || (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName()));
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = boot();
        await(s -> false, 500);
        String page = page();
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl() + " served "
                + (page == null ? "nothing" : page.length() + " chars, title " + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1")));
        System.out.println("plugins: " + pluginIds(activity));
        String callsFile = System.getProperty("calls");
        List<String> calls = callsFile == null ? new ArrayList<>() : Files.readAllLines(Paths.get(callsFile));
        for (String json : calls) {
            if (json.trim().isEmpty()) {
                continue;
            }
            System.out.println("call: " + json);
            String id = json.replaceAll(".*\"callbackId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            post(json);
            String reply = await(s -> s.contains("\"callbackId\":\"" + id + "\""), 5000);
            System.out.println("reply: " + reply);
            printStarted(activity);
        }
    }
}
