/*
 * Discovers boards on the local Wi-Fi network and hands the list back on the main thread. find
 * runs a background thread that starts NSD discovery, whose callbacks resolve each service and
 * probe it. Meanwhile that thread performs a blocking sweep of the phone's subnet, then stops
 * discovery and snapshots the results. Both paths call probe, which writes into one shared map
 * keyed by id@address under that map's lock, so a board seen by both is kept once. pick and save
 * read and write the remembered board address and id in preferences.
 */
package club.talnerio.paynotify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// หาบอร์ด ESP32 ในวง Wi-Fi ด้วย 2 ทาง:
//  1) NSD: ค้นบริการ _esp32ui._tcp แล้วถาม /api/hello ที่ที่อยู่ที่ได้
//  2) SCAN: ยิง GET /api/hello ไล่ทั้ง /24 ที่พอร์ต 80 และ 8080
//     ตอบ app:"esp32-ui" → นับเป็นบอร์ด พร้อมชื่อ+id
public final class Finder {

    private Finder() {}

    /**
     * Receives the results on the main thread, possibly an empty list.
     */
    public interface Done {
        void found(List<Found> hits);
    }

    public static final class Found {
        public final String ip, id, name;
        public final int port;

        Found(String ip, int port, String id, String name) {
            this.ip = ip;
            this.port = port;
            this.id = id;
            this.name = name;
        }

        public String address() {
            return port == 80 ? ip : ip + ":" + port;
        }

        public String label() {
            return name + " (" + id + ") · " + address();
        }
    }

    private static final String SERVICE = "_esp32ui._tcp.";
    private static final int[] PORTS = {80, 8080};
    /**
     * Upper bound on how long the subnet sweep waits for its probes.
     */
    private static final long MAX_MS = 9000;

    // เลือกอัตโนมัติ: เจอ id ที่จำไว้ → อันนั้น / ยังไม่เคยจำ id และเจออันเดียว → อันนั้น / อื่น → null
    public static Found pick(Context ctx, List<Found> hits) {
        String id = Board.prefs(ctx).getString("board_id", "");
        // An empty saved id never matches, even a board that reported an empty id.
        for (Found f : hits) if (!id.isEmpty() && id.equals(f.id)) return f;
        // Example: no saved id and two hits gives null; a saved id absent from the hits gives null
        // even with a single hit.
        return hits.size() == 1 && id.isEmpty() ? hits.get(0) : null;
    }

    // จำที่อยู่และ id ของบอร์ดที่เลือก
    public static void save(Context ctx, Found f) {
        Board.prefs(ctx).edit().putString("board", f.address()).putString("board_id", f.id).apply();
    }

    public static void find(Context ctx, Done done) {
        // The application context is captured so the background thread holds no shorter-lived
        // context.
        Context app = ctx.getApplicationContext();
        // Insertion order follows discovery order; the same id at two ports yields two entries.
        Map<String, Found> hits = new LinkedHashMap<>(); // key=id@ที่อยู่
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(
                        () -> {
                            // NSD callbacks run while scanSubnet blocks this thread, so discovery
                            // time overlaps the sweep.
                            NsdManager.DiscoveryListener l = startNsd(app, hits);
                            scanSubnet(app, hits);
                            if (l != null)
                                try {
                                    app.getSystemService(NsdManager.class).stopServiceDiscovery(l);
                                } catch (Exception ignore) {
                                }
                            List<Found> out;
                            // Copied under the same lock probe uses, since other threads may still
                            // be writing.
                            synchronized (hits) {
                                out = new ArrayList<>(hits.values());
                            }
                            main.post(() -> done.found(out));
                        })
                .start();
    }

    // NSD: resolve ทีละบริการ รอแต่ละอันไม่เกิน 3 วินาที
    private static NsdManager.DiscoveryListener startNsd(Context ctx, Map<String, Found> hits) {
        NsdManager nsd = ctx.getSystemService(NsdManager.class);
        if (nsd == null) return null;
        // A single thread handles resolves one at a time, each waiting at most 3 seconds.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        NsdManager.DiscoveryListener l =
                new NsdManager.DiscoveryListener() {
                    @Override
                    public void onServiceFound(NsdServiceInfo s) {
                        pool.execute(
                                () -> {
                                    // Lock object that blocks the pool thread until a resolve
                                    // callback notifies it or the wait times out.
                                    Object lk = new Object();
                                    nsd.resolveService(
                                            s,
                                            new NsdManager.ResolveListener() {
                                                @Override
                                                public void onServiceResolved(NsdServiceInfo r) {
                                                    InetAddress a = r.getHost();
                                                    // Only IPv4 hosts are probed, with a longer 1500 ms
                                                    // connect timeout than the sweep uses.
                                                    if (a instanceof Inet4Address)
                                                        probe(
                                                                a.getHostAddress(),
                                                                r.getPort(),
                                                                1500,
                                                                hits);
                                                    synchronized (lk) {
                                                        lk.notifyAll();
                                                    }
                                                }

                                                @Override
                                                public void onResolveFailed(
                                                        NsdServiceInfo s, int code) {
                                                    synchronized (lk) {
                                                        lk.notifyAll();
                                                    }
                                                }
                                            });
                                    synchronized (lk) {
                                        try {
                                            lk.wait(3000);
                                        } catch (InterruptedException ignore) {
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onServiceLost(NsdServiceInfo s) {}

                    @Override
                    public void onDiscoveryStarted(String t) {}

                    @Override
                    public void onDiscoveryStopped(String t) {
                        // Shutting down lets already queued resolve tasks finish but accepts no
                        // new ones.
                        pool.shutdown();
                    }

                    @Override
                    public void onStartDiscoveryFailed(String t, int c) {
                        pool.shutdown();
                    }

                    @Override
                    public void onStopDiscoveryFailed(String t, int c) {}
                };
        try {
            // The listener is returned so find can stop discovery; if starting throws, null makes
            // find skip the stop.
            nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, l);
            return l;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first IPv4 address on the first Wi-Fi network that has one, or null.
     */
    static String phoneWifiIp(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            LinkProperties lp = cm.getLinkProperties(n);
            if (lp == null) continue;
            for (LinkAddress la : lp.getLinkAddresses())
                if (la.getAddress() instanceof Inet4Address) return la.getAddress().getHostAddress();
        }
        return null;
    }

    private static void scanSubnet(Context ctx, Map<String, Found> hits) {
        String ip = phoneWifiIp(ctx);
        // Without a Wi-Fi IPv4 address there is nothing to sweep, but the pause still gives NSD
        // time to report services.
        if (ip == null) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignore) {
            }
            return;
        }
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        // Two ports times up to 253 hosts means about 506 probes spread over 48 threads.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (int port : PORTS)
            for (int i = 1; i <= 254; i++) {
                String host = prefix + i;
                if (host.equals(ip)) continue;
                pool.execute(() -> probe(host, port, 600, hits));
            }
        pool.shutdown();
        try {
            // After MAX_MS, shutdownNow interrupts any probes still running.
            pool.awaitTermination(MAX_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        pool.shutdownNow();
    }

    private static void probe(String host, int port, int timeoutMs, Map<String, Found> hits) {
        HttpURLConnection c = null;
        try {
            c =
                    (HttpURLConnection)
                            new URL("http://" + host + ":" + port + "/api/hello").openConnection();
            c.setConnectTimeout(timeoutMs);
            // The read timeout is 500 ms longer than the connect timeout.
            c.setReadTimeout(timeoutMs + 500);
            // Redirects are not followed, so only a direct 200 from this address counts.
            c.setInstanceFollowRedirects(false);
            // Non-200 replies and connection errors add nothing to hits.
            if (c.getResponseCode() != 200) return;
            try (InputStream is = c.getInputStream()) { // อ่านไม่เกินราว 4 KB
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                while ((n = is.read(buf)) > 0 && out.size() < 4096) out.write(buf, 0, n);
                JSONObject j = new JSONObject(out.toString("UTF-8"));
                if (!"esp32-ui".equals(j.optString("app"))) return; // ไม่ใช่บอร์ดของเรา
                // A missing id becomes "?" and a missing name "esp32".
                Found f =
                        new Found(
                                host, port, j.optString("id", "?"), j.optString("name", "esp32"));
                synchronized (hits) {
                    hits.put(f.id + "@" + f.address(), f);
                }
            }
        } catch (Exception ignore) {
        } finally {
            // Releases the connection on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }
}
