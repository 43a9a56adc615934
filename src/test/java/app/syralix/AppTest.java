package app.syralix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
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

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The stores are static, as in the app's process; each test starts with a new process. */
    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{Downloads.class, Recorder.class}) {
            Field f = c.getDeclaredField("items");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Plays the system's part: runs each service the app started, one instance per service. */
    protected void runStartedServices() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            s.withIntent(i).startCommand(0, services.size());
        }
    }

    /** Gives the device a Wi-Fi network whose address is the wildcard 0.0.0.0, served on loopback. */
    protected void wifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("0.0.0.0"), 24));
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(n, caps);
        shadowOf(cm).setLinkProperties(n, lp);
    }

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
    protected Object call(String name, Object... args) {
        Object bridge = shadowOf(web()).getJavascriptInterface("NovaAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    Object r = m.invoke(bridge, args);
                    idle();
                    return r;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        throw new AssertionError("no bridge call " + name);
    }

    /** The item with this id in a list the bridge answers, or null. */
    protected JSONObject byId(String listCall, String id) {
        try {
            JSONArray a = new JSONArray((String) call(listCall));
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** Runs the main looper and the clock on until the condition holds (60 s real time at most). */
    protected static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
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

    /** Serves these bytes at path, the whole file on every request. */
    protected void serve(String path, byte[] body) throws Exception {
        if (server == null) serve();
        server.createContext(path, ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (java.io.OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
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
