package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Shared ground for the tests: the app launched as Android would, the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageWebView.class, qualifiers = "xxhdpi")
public abstract class AppTest {
    /** Records every script the app sends to the page, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected HttpServer server;

    /** Launches the app from the manifest's launcher Intent. */
    protected MainActivity launch() throws Exception {
        PageWebView.calls.clear();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Puts a test double of License in the activity that allows, to begin behind the gate. */
    protected void allowLicense() throws Exception {
        Field f = MainActivity.class.getDeclaredField("license");
        f.setAccessible(true);
        f.set(activity, new License(activity) {
            @Override boolean allowed() { return true; }
        });
    }

    protected WebView web() {
        return (WebView) field(activity, "web");
    }

    /** Calls the bridge as the page does. */
    protected Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("NovaAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(bridge, args);
                idle();
                return r;
            }
        throw new NoSuchMethodException(name);
    }

    protected static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the page got a call that contains all these parts. */
    protected static boolean paged(String... parts) {
        for (String c : PageWebView.calls) {
            boolean all = true;
            for (String p : parts) all &= c.contains(p);
            if (all) return true;
        }
        return false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the clock on until the condition holds (30 s real time at most). */
    protected static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** A test HTTP server on 127.0.0.1. */
    protected HttpServer serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void tearDownApp() {
        if (server != null) server.stop(0);
        if (controller != null) controller.pause().stop().destroy();
    }
}
