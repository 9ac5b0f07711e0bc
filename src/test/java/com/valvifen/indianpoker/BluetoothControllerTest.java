/*
 * Drives the Bluetooth controller through the game's own entry points and checks what reaches the
 * game's callbacks. startApp gives each test a fresh controller singleton, cleared recordings and
 * an enabled adapter named "Me", and closeApp sends CLOSE after it. Tests send HANDLER_MESSAGE
 * ordinals, then play the other phone with Robolectric sockets: a listening socket captured by
 * ShadowListeningAdapter is connected to play an arriving guest, and the single outgoing socket is
 * fed or closed to script a host's answer. Link threads report later on the main looper, so checks
 * wait through idleUntil rather than asserting at once.
 */
package com.valvifen.indianpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.valvifen.indianpoker.JNIHandler.HANDLER_MESSAGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Bluetooth jobs as the game starts them: AppActivity runs, the game's messages go through
 * AppActivity.sendHandlerMessage, and ShadowGame plays the C++ side that receives the callbacks.
 * The other phone is played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp",
        shadows = {BluetoothControllerTest.ShadowGame.class, BluetoothControllerTest.ShadowListeningAdapter.class})
public class BluetoothControllerTest {
    // Four peers: a bonded phone, a bonded headset, a phone found by discovery that answers its
    // probe, and one whose probe fails.
    private static final String PAIRED = "00:00:00:00:00:01";
    private static final String HEADSET = "00:00:00:00:00:02";
    private static final String FOUND = "00:00:00:00:00:03";
    private static final String SILENT = "00:00:00:00:00:04";

    /** The game's callbacks, each recorded as "name(arg, arg)". */
    @Implements(AppActivity.class)
    public static class ShadowGame extends ShadowActivity {
        /**
         * Static, so it outlives the activity instance; startApp clears it before each test.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * For example, record("disconnected", "", address) stores "disconnected(, address)", the
         * form peerMessagesReachTheGameAndItsDropIsTold waits for when the name is empty.
         */
        private static void record(String call, String... args) {
            calls.add(call + "(" + String.join(", ", args) + ")");
        }

        @Implementation
        protected void discoverAvailableServer(String name, String address) {
            record("discoverAvailableServer", name, address);
        }

        @Implementation
        protected void recievedMessage(String name, String address, String message) {
            record("recievedMessage", name, address, message);
        }

        @Implementation
        protected void failToConnectToServer(String address) {
            record("failToConnectToServer", address);
        }

        @Implementation
        protected void connectedFromClient(String name, String address) {
            record("connectedFromClient", name, address);
        }

        @Implementation
        protected void connectedToServer(String name, String address) {
            record("connectedToServer", name, address);
        }

        @Implementation
        protected void disconnected(String name, String address) {
            record("disconnected", name, address);
        }
    }

    /** Keeps each listening socket the app opens, by its service name. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Concurrent because link threads open their listeners on their own threads while the test
         * thread polls this map in server(). A later listener with the same name replaces the
         * earlier entry, so tests remove or clear it before waiting for a new one.
         */
        static final Map<String, BluetoothServerSocket> servers = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Robolectric's server socket, on which deviceConnected plays an incoming connection.
            BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
            servers.put(name, server);
            return server;
        }
    }

    private AppActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothController controller;

    // Adapter state is set before the activity is built, and the controller is fetched after, so
    // it is the instance onCreate handed the activity to.
    @Before
    public void startApp() {
        // A new process on a phone makes a new controller.
        ReflectionHelpers.setStaticField(BluetoothController.class, "mInstance", null);
        ShadowGame.calls.clear();
        ShadowListeningAdapter.servers.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled, so HOST and GUEST skip the enable request; enableBluetoothAnswerGoesOnOrToasts
        // turns it off again.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:00:00:00:00:AA");
        adapter.setName("Me");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        controller = BluetoothController.getInstance();
    }

    @After
    public void closeApp() {
        // Ends each test with the same shutdown the close tests check, so links from one test are
        // stopped before the next resets the singleton.
        send(HANDLER_MESSAGE.CLOSE);
    }

    // The handler runs the message on the main looper, which Robolectric runs only when idled, so
    // idling here makes each send take effect before the caller's next line.
    private static void send(HANDLER_MESSAGE message) {
        AppActivity.sendHandlerMessage(message.ordinal(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the links report, until the condition holds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; the final assert turns a timeout into a
        // failure instead of a silent pass.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static void idleUntilCalled(String call) throws Exception {
        idleUntil(() -> ShadowGame.calls.contains(call));
    }

    // The BluetoothClass is built by reflection from the raw class code, which lets a test tell a
    // phone from a headset.
    private static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(
                BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private static BluetoothDevice phone(String address, String name) {
        return device(address, name, BluetoothClass.Device.PHONE_SMART);
    }

    /** Robolectric hands every outgoing connection this one socket. */
    private static BluetoothSocket outgoingSocket() throws IOException {
        // The address and UUID are arbitrary; writing to this socket's input feeder or closing it
        // scripts what the controller's next dial meets.
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:FF").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    // Listening starts on a background thread after HOST, so this waits until the socket named
    // "detect" or "play" has been opened.
    private static BluetoothServerSocket server(String name) throws Exception {
        idleUntil(() -> ShadowListeningAdapter.servers.containsKey(name));
        return ShadowListeningAdapter.servers.get(name);
    }

    // readNBytes blocks until length bytes arrive, so the length must match what is expected: 2
    // for "Me", 5 for "bet 5".
    private static String read(InputStream in, int length) throws IOException {
        return new String(in.readNBytes(length));
    }

    /** A thread stopped before it held its server socket closes it a moment later, on its own thread. */
    private static void assertClosed(BluetoothServerSocket server) throws Exception {
        // Polls a 10 ms accept until it fails with the closed-socket message, since the close
        // happens on the link's thread after CLOSE or BLOCK returns.
        idleUntil(() -> "Socket closed".equals(assertThrows(IOException.class, () -> server.accept(10)).getMessage()));
    }

    // Broadcasts ACTION_FOUND as discovery would, then idles so the controller's receiver runs and
    // starts its probe.
    private void discover(BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Both the device's bond state and the adapter's bonded set are set; the phone is returned so
    // a test can build a bonded set that also holds a headset.
    private BluetoothDevice pairPhone() {
        BluetoothDevice phone = phone(PAIRED, "Paired");
        shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone)));
        return phone;
    }

    // Pairing first makes the address one the controller will dial; joinConnectsOnlyToAGoodAddress
    // shows an unknown address is ignored.
    private void joinPairedPhone() throws Exception {
        pairPhone();
        send(HANDLER_MESSAGE.GUEST);
        controller.connectToServer(PAIRED);
        idleUntilCalled("connectedToServer(Paired, " + PAIRED + ")");
    }

    // deviceConnected returns the host-side socket, kept so a test can read what the host writes
    // or check that it closed.
    private BluetoothSocket hostWithGuest(BluetoothDevice guest) throws Exception {
        send(HANDLER_MESSAGE.HOST);
        BluetoothSocket socket = shadowOf(server("play")).deviceConnected(guest);
        idleUntilCalled("connectedFromClient(" + guest.getName() + ", " + guest.getAddress() + ")");
        return socket;
    }

    // getHostResult is private static and reached by reflection; String.valueOf turns whatever it
    // returns, null included, into text to compare with "BAD".
    private static String hostResult(String address) {
        Object result = ReflectionHelpers.callStaticMethod(BluetoothController.class, "getHostResult",
                ClassParameter.from(String.class, address));
        return String.valueOf(result);
    }

    // HOST must ask for 300 seconds of discoverability, answer a probe on "detect" with the
    // adapter name, and link a guest on "play" so that sendToAll writes on that link.
    @Test
    public void hostIsDiscoverableAnswersProbesAndLinksAGuest() throws Exception {
        send(HANDLER_MESSAGE.HOST);

        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        BluetoothDevice guest = phone(FOUND, "Guest");
        BluetoothSocket probe = shadowOf(server("detect")).deviceConnected(guest);
        // The probe's output sink holds what the host wrote; "Me" is the adapter name set in
        // startApp.
        assertEquals("Me", read(shadowOf(probe).getOutputStreamSink(), 2));

        BluetoothSocket link = shadowOf(server("play")).deviceConnected(guest);
        idleUntilCalled("connectedFromClient(Guest, " + FOUND + ")");
        controller.sendToAll("bet 5");
        assertEquals("bet 5", read(shadowOf(link).getOutputStreamSink(), 5));
    }

    // Refusing the enable request toasts and opens no listener; accepting opens both listeners,
    // and the discoverable scan mode set here means no discoverability request follows.
    @Test
    public void enableBluetoothAnswerGoesOnOrToasts() throws Exception {
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

        send(HANDLER_MESSAGE.HOST);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("BT not enabled", ShadowToast.getTextOfLatestToast());
        // No listener was opened after the refusal.
        assertTrue(ShadowListeningAdapter.servers.isEmpty());

        send(HANDLER_MESSAGE.HOST);
        request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        server("detect");
        server("play");
        // Already discoverable: nothing more is asked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Bonded phones are told to the game at once and the headset is not; discovery restarts after
    // it finishes; a found phone is probed and told by the name it answered.
    @Test
    public void guestTellsPairedPhonesAndProbedHosts() throws Exception {
        BluetoothDevice headset = device(HEADSET, "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pairPhone(), headset)));

        send(HANDLER_MESSAGE.GUEST);
        // Only the paired phone is told, by its device name; the headset is skipped.
        assertEquals(Arrays.asList("discoverAvailableServer(Paired, " + PAIRED + ")"), ShadowGame.calls);
        assertTrue(adapter.isDiscovering());
        adapter.cancelDiscovery();
        // Discovery was cancelled and its end broadcast; the controller is expected to start it
        // again.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());

        BluetoothSocket probe = outgoingSocket();
        // The answer is fed before discovery so the probe's read finds it; the game is told
        // "Table", not the device name "Found".
        shadowOf(probe).getInputStreamFeeder().write("Table".getBytes());
        discover(phone(FOUND, "Found"));
        idleUntilCalled("discoverAvailableServer(Table, " + FOUND + ")");
        assertTrue(BluetoothController.isAvailableAddress(FOUND));

        // The probe closed the one outgoing socket, so the next probe fails.
        discover(phone(SILENT, "Silent"));
        idleUntil(() -> hostResult(SILENT).equals("BAD"));
        assertFalse(BluetoothController.isAvailableAddress(SILENT));
        assertFalse(BluetoothController.isAvailableAddress(HEADSET));
        // The paired notice and the probed "Table"; the failed probe told the game nothing.
        assertEquals(2, ShadowGame.calls.size());
    }

    @Test
    public void joinConnectsOnlyToAGoodAddress() throws Exception {
        // FOUND was never discovered, so connecting to it must do nothing; the two calls are the
        // paired notice from GUEST and connectedToServer.
        pairPhone();
        send(HANDLER_MESSAGE.GUEST);

        controller.connectToServer(FOUND);
        controller.connectToServer(PAIRED);
        idleUntilCalled("connectedToServer(Paired, " + PAIRED + ")");
        assertEquals(2, ShadowGame.calls.size());
    }

    @Test
    public void failedJoinTellsTheGameAndMarksTheAddressBad() throws Exception {
        pairPhone();
        send(HANDLER_MESSAGE.GUEST);
        // Closing the shared outgoing socket first makes the join's connect fail.
        outgoingSocket().close();

        controller.connectToServer(PAIRED);
        idleUntilCalled("failToConnectToServer(" + PAIRED + ")");
        assertFalse(BluetoothController.isAvailableAddress(PAIRED));
    }

    @Test
    public void peerMessagesReachTheGameAndItsDropIsTold() throws Exception {
        // Bytes fed into the link arrive as recievedMessage with the peer's name; closing the
        // feeder ends the read, and the drop is reported with an empty name slot.
        joinPairedPhone();

        shadowOf(outgoingSocket()).getInputStreamFeeder().write("raise".getBytes());
        idleUntilCalled("recievedMessage(Paired, " + PAIRED + ", raise)");

        shadowOf(outgoingSocket()).getInputStreamFeeder().close();
        idleUntilCalled("disconnected(, " + PAIRED + ")");
    }

    @Test
    public void closeAsGuestStopsDiscoveryAndProbing() throws Exception {
        // The probing thread is captured before CLOSE so its end can be checked afterwards; a
        // receiver for ACTION_FOUND must exist while guest and be gone after.
        send(HANDLER_MESSAGE.GUEST);
        Thread probing = ReflectionHelpers.getField(controller, "detectThread");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());

        send(HANDLER_MESSAGE.CLOSE);
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());
        probing.join(1000);
        assertFalse(probing.isAlive());
    }

    @Test
    public void closeAsHostStopsListeningAndTheLink() throws Exception {
        // CLOSE right after HOST must close both listeners; the map is cleared so hostWithGuest
        // waits for a new play listener.
        send(HANDLER_MESSAGE.HOST);
        BluetoothServerSocket detect = server("detect");
        send(HANDLER_MESSAGE.CLOSE);
        assertClosed(detect);
        assertClosed(server("play"));
        ShadowListeningAdapter.servers.clear();

        // CLOSE with a guest linked must disconnect the socket, after which sendToAll writes
        // nothing to it.
        BluetoothSocket link = hostWithGuest(phone(FOUND, "Guest"));
        send(HANDLER_MESSAGE.CLOSE);
        assertFalse(link.isConnected());
        controller.sendToAll("fold");
        assertEquals(0, shadowOf(link).getOutputStreamSink().available());
    }

    @Test
    public void blockAndUnblockAsHostRestartTheDetectListener() throws Exception {
        // BLOCK closes the detect listener and UNBLOCK opens a new one; removing the old entry
        // makes server("detect") wait for the new socket.
        send(HANDLER_MESSAGE.HOST);
        BluetoothServerSocket detect = server("detect");

        send(HANDLER_MESSAGE.BLOCK);
        assertClosed(detect);
        ShadowListeningAdapter.servers.remove("detect");

        send(HANDLER_MESSAGE.UNBLOCK);
        assertNotSame(detect, server("detect"));
    }

    @Test
    public void blockAsGuestWhileRetryingCrashesNoThreadAndUnblockTellsPairedAgain() throws Exception {
        // The default handler catches exceptions thrown on any background thread, such as a probe
        // retrying after BLOCK; it is restored in the finally block so later tests keep normal
        // handling.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            pairPhone();
            send(HANDLER_MESSAGE.GUEST);
            outgoingSocket().close();
            discover(phone(SILENT, "Silent"));
            idleUntil(() -> hostResult(SILENT).equals("BAD"));

            send(HANDLER_MESSAGE.BLOCK);
            // 50 rounds of 10 ms give any retry time to run and crash before the list is checked.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(new ArrayList<Throwable>(), crashes);

            send(HANDLER_MESSAGE.UNBLOCK);
            String told = "discoverAvailableServer(Paired, " + PAIRED + ")";
            // UNBLOCK tells the paired phone again, so the same notice appears twice.
            assertEquals(Arrays.asList(told, told), ShadowGame.calls);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void linkFactsNameTheAdapterAndThePeer() throws Exception {
        // The name set is the adapter's, read back; getMyAddress is the adapter address from
        // startApp, and getServerAddress is empty until a peer links, then holds the guest's
        // address.
        BluetoothController.setBluetoothName("Table");
        assertEquals("Table", BluetoothController.getBluetoothName());
        assertEquals("00:00:00:00:00:AA", controller.getMyAddress());
        assertEquals("", controller.getServerAddress());

        hostWithGuest(phone(FOUND, "Guest"));
        assertEquals(FOUND, controller.getServerAddress());
        assertEquals("Guest", BluetoothController.getPeerName());
    }
}
