/*
 * Exercises two library classes: a chunked log writer that hands logged lines back to a subclass's
 * processLine, and a static connectivity receiver that tells registered observers when a network
 * becomes available, connects or is lost. Robolectric's ShadowConnectivityManager sets the active
 * network, a CONNECTIVITY_ACTION broadcast followed by an idle main looper delivers the change,
 * and Server.await waits for callbacks that arrive later. Observers and the receiver are
 * registered through static methods, so each network test unregisters them at the end.
 */
package com.bradanix.im.lezhuan.share;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bradanix.im.lezhuan.Server;
import com.ixdetec.bqmmplugin.rc.sop.b.LogChunkWriter;
import com.solritix.libguandujni.netstate.NetStateChangeObserver;
import com.solritix.libguandujni.netstate.NetStateChangeReceiver;
import com.solritix.libguandujni.netstate.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two library classes, driven as their callers would drive them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    private static class EventLog extends LogChunkWriter {
        /**
         * Synchronized because the test polls the list while lines may still be arriving.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        EventLog() {
            // With these arguments, the assertions below expect lines back in chunks of two.
            super("events", 2);
        }

        @Override
        protected void processLine(String s) {
            lines.add(s);
        }
    }

    @Test
    public void loggedLinesComeBackOnceTwoChunksAreFullAndLeftoversOnTheNextStart() {
        EventLog log = new EventLog();
        // Seven lines make three full chunks and one partial.
        for (int i = 1; i <= 7; i++) {
            log.log("e" + i);
        }
        Server.await(() -> log.lines.size() >= 4);
        // The first two chunks come back in the order they were logged.
        assertEquals(Arrays.asList("e1", "e2", "e3", "e4"), log.lines);

        // the next run reads the chunks left over (e5 e6 | e7), and not the deleted ones again
        EventLog next = new EventLog();
        Server.await(() -> next.lines.size() >= 3);
        // Sorted, because leftover chunks may be read in any order.
        List<String> leftover = new ArrayList<>(next.lines);
        Collections.sort(leftover);
        assertEquals(Arrays.asList("e5", "e6", "e7"), leftover);
        // The first writer gets nothing more, so chunks it handed back are not read again.
        assertEquals(4, log.lines.size());
    }

    @Test
    public void observersHearWifiMobileAvailableAndLostAfterTheRecheck() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
        NetStateChangeObserver observer = new NetStateChangeObserver() {
            @Override
            public void onNetDisAvailable() {
                heard.add("lost");
            }

            @Override
            public void onNetAvailable() {
                heard.add("available");
            }

            @Override
            public void onNetConnected(NetworkType networkType) {
                heard.add(networkType);
            }
        };
        NetStateChangeReceiver.registerReceiver(app);
        NetStateChangeReceiver.registerObserver(observer);
        // The second registration must not double events: each list below holds every event once.
        NetStateChangeReceiver.registerObserver(observer);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        Network wifiNetwork = ShadowNetwork.newInstance(1);
        connectivity.clearAllNetworks();
        // Both networks exist, and Wi-Fi is the active one.
        connectivity.addNetwork(ShadowNetwork.newInstance(2), mobile);
        connectivity.addNetwork(wifiNetwork, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        changed(app);
        assertEquals(Arrays.asList("available", NetworkType.NETWORK_WIFI), heard);
        assertTrue(NetStateChangeReceiver.isConnected());

        heard.clear();
        connectivity.removeNetwork(wifiNetwork);
        connectivity.setActiveNetworkInfo(mobile);
        changed(app);
        // A connected mobile network is reported as NETWORK_4G.
        assertEquals(Arrays.asList("available", NetworkType.NETWORK_4G), heard);

        heard.clear();
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        changed(app);
        // With no active network, only NETWORK_UNKNOWN is heard at once.
        assertEquals(Arrays.asList((Object) NetworkType.NETWORK_UNKNOWN), heard);
        assertFalse(NetStateChangeReceiver.isConnected());
        // The loss is reported later, after the recheck.
        Server.await(() -> heard.contains("lost"));
        NetStateChangeReceiver.unregisterObserver(observer);
        NetStateChangeReceiver.unregisterReceiver(app);
    }

    @Test
    public void aLossHeardOnTheRecheckThreadReachesEveryObserverWhileAnotherRegisters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch registered = new CountDownLatch(1);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // Blocks inside the loss callback until the test has registered another observer.
        Lost first = new Lost(() -> {
            entered.countDown();
            try {
                registered.await();
            } catch (InterruptedException ignored) {
            }
        });
        Lost second = new Lost(() -> heard.add("second"));
        Lost late = new Lost(() -> heard.add("late"));
        NetStateChangeReceiver.registerReceiver(app);
        NetStateChangeReceiver.registerObserver(first);
        NetStateChangeReceiver.registerObserver(second);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        changed(app);
        // The loss is delivered off the test thread; otherwise the idle in changed would wait
        // forever on the latch.
        entered.await();
        // Registers while the first observer is still being notified.
        NetStateChangeReceiver.registerObserver(late);
        registered.countDown();
        // If the registration broke the notification loop, the second observer would never hear
        // the loss.
        Server.await(() -> heard.contains("second"));
        for (Lost observer : Arrays.asList(first, second, late)) {
            NetStateChangeReceiver.unregisterObserver(observer);
        }
        NetStateChangeReceiver.unregisterReceiver(app);
    }

    /** An observer that only acts when the network is lost. */
    private static class Lost implements NetStateChangeObserver {
        /**
         * Runs on every loss; the other callbacks do nothing.
         */
        final Runnable onLost;

        Lost(Runnable onLost) {
            this.onLost = onLost;
        }

        @Override
        public void onNetDisAvailable() {
            onLost.run();
        }

        @Override
        public void onNetAvailable() {
        }

        @Override
        public void onNetConnected(NetworkType networkType) {
        }
    }

    /** What the system broadcasts when connectivity changes. */
    private static void changed(Application app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver on the main looper so the observers hear the change before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
