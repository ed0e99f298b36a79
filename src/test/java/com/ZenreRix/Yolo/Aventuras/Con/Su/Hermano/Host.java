package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Does the host's part in tests: starts the services that the app asked for (Robolectric only
 * records startService), one instance per class as Android keeps it, records local broadcasts and
 * serves audio over HTTP on 127.0.0.1.
 */
final class Host {
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a later start of the same service reaches the instance already made,
     * as Android keeps one per class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every controller made, in order, so close destroys each one once.
     */
    private final List<ServiceController<? extends Service>> made = new ArrayList<>();
    private HttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries the default category matches only if the filter lists it;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    <T extends Service> T start(Class<T> serviceClass) {
        // Only created here. Registering it sends queued starts for this class to this instance
        // rather than to a second one.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        made.add(controller);
        return controller.get();
    }

    /** Hands each recorded start to the live instance of its service, made when there is none. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        // Each call takes the next start off the queue, so starts that a service queues while
        // handling one run in the same pass. The loop ends when the queue is empty.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            // The class comes from the intent's component, so only explicit starts can be handled.
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), controller);
                made.add(controller);
            }
            // Every start gets flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the services and the main looper until a broadcast of the action comes, and takes it. */
    Intent await(String action) throws Exception {
        // Ten-second wall-clock limit. The 10 ms sleep between rounds gives background threads and
        // the HTTP server time to work.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Services run first so what they post reaches the main looper. idle then runs it,
            // delivering local broadcasts before the list is searched.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Intent> i = broadcasts.iterator(); i.hasNext(); ) {
                Intent intent = i.next();
                if (action.equals(intent.getAction())) {
                    // The earliest match is removed, so a later await for the same action waits
                    // for a new broadcast.
                    i.remove();
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action + " in " + broadcasts);
        return null;
    }

    /** Runs the services and the main looper until the condition gives something, and returns it. */
    <T> T awaitValue(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked once before any round, so a value already there returns at
        // once. A value computed after the deadline is dropped.
        for (T value = condition.call(); System.currentTimeMillis() < deadline; value = condition.call()) {
            // Null and Boolean.FALSE both mean not yet. Any other value, an empty list or zero
            // too, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("condition not met");
        return null;
    }

    /**
     * Serves /missing as 404, /page as HTML and any other path as 4000 bytes of audio/wav; /slow
     * sends 100000 bytes over five seconds, and a HEAD of /stream has no length.
     */
    String serve() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a /slow response does not hold back other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Both sizes must be multiples of 1000, since the loop writes whole 1000-byte
                // slices. /slow is 100 slices with 50 ms after each, about five seconds.
                byte[] body = new byte[path.startsWith("/slow") ? 100000 : 4000];
                // Set before the branch, so 404 and HEAD answers carry it too.
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    if (!path.startsWith("/stream")) {
                        // Length -1 sends no Content-Length, so HEAD sets it by hand; /stream
                        // leaves it out.
                        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    }
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    try {
                        for (int i = 0; i < body.length; i += 1000) {
                            out.write(body, i, 1000);
                            out.flush();
                            if (path.startsWith("/slow")) {
                                Thread.sleep(50);
                            }
                        }
                    } catch (IOException | InterruptedException e) {
                        // The client went away.
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops the server and destroys the services, so no receiver of theirs outlives the test. */
    void close() {
        if (server != null) {
            // Delay 0: open exchanges are not waited for.
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : made) {
            controller.destroy();
        }
        // Unregistered last, so broadcasts sent while the services are destroyed are still
        // recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
    }
}
