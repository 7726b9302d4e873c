/*
 * start builds the test world, then each command line becomes an NFC intent, a beacon advert fed
 * to the registered scan callbacks, a clock advance or a reflective call on MainActivity. After
 * each step, settle idles the main looper until Volley's queue is empty, then collects new Unity
 * log lines and toasts. Two counters remember how much was already reported, so each step returns
 * only its own output. start must run first, since run and settle use the activity, controller and
 * server it creates.
 */
package com.quanomex.ticket_theme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.RequestQueue;

import example.tickets.TicketServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * The start: runs MainActivity under Robolectric as a phone with NFC and Bluetooth on, the ticket server replacement
 * on loopback, and plays Unity's part. It reads lines from the file that -Dsession names, else stdin:
 *   <Method> [args]                a public MainActivity method, string args, "quoted" when they hold spaces
 *   tap <uid hex> [ndef text]      a ticket held to the phone (no text: a tag with no NDEF message)
 *   beacon <uuid> <major> <minor>  an iBeacon advert, heard while the scan runs
 *   wait <seconds>                 time passes
 * and prints each "unity <GameObject> <Method> <value>" and "toast <text>" that follows, once the server's answers are in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    public TicketServer server;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;
    /**
     * Cursors into the Unity log and the toast list; everything below them has already been
     * returned.
     */
    private int unitySeen = 0;
    private int toastsSeen = 0;

    // mvn -q test-compile exec:java [-Dsession=FILE]
    public static void main(String[] args) {
        // The session test runs through JUnit so Robolectric's runner can prepare the Android
        // environment. A failure prints its trace after error, and the exit status is then 1.
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("error " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        String file = System.getProperty("session");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(file, StandardCharsets.UTF_8));
        start(true).forEach(System.out::println);
        for (String line; (line = in.readLine()) != null; ) {
            // A blank line would leave run with no command word, so blank lines and # lines are
            // skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line).forEach(System.out::println);
            } catch (Exception e) {
                // Method.invoke wraps what MainActivity throws, so the cause is printed instead. A
                // failing line does not end the session.
                System.out.println("error " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    public List<String> start(boolean nfcPresent) throws Exception {
        server = new TicketServer("stubs/tickets.txt");
        // Set before the activity is built, so NfcHelper rewrites every request, including any
        // sent during setup, to this server.
        System.setProperty("tickets.server", server.url());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfcPresent);
        if (nfcPresent) {
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return settle();
    }

    public List<String> run(String line) throws Exception {
        List<String> words = new ArrayList<>();
        // A quoted run becomes one word without its quotes, and anything else splits on
        // whitespace. So RegMes "Bon courage" X gives RegMes, Bon courage and X.
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (word.find()) {
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        }
        String command = words.remove(0);
        if (command.equals("tap")) {
            Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
            // A mock tag with the given ID and no technologies, so getUID reads back the hex typed
            // here.
            intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(HexFormat.of().parseHex(words.get(0)), new int[0], new Bundle[0], 0L));
            if (words.size() > 1) {
                intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // One French text record, so its payload starts with a status byte and the
                // language code before the typed text.
                intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("fr", words.get(1)))});
            }
            // newIntent reaches the activity through onNewIntent, as a SINGLE_TOP foreground
            // dispatch would.
            controller.newIntent(intent);
        } else if (command.equals("beacon")) {
            UUID uuid = UUID.fromString(words.get(0));
            ByteBuffer record = ByteBuffer.allocate(62).put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
            record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            // The nine header bytes, 16 UUID bytes, two shorts and a power byte fill 30 of the 62
            // bytes, and the rest stays zero. ByteBuffer writes big-endian, and the short cast
            // keeps the low 16 bits, so major 40000 still gives the right two bytes.
            record.putShort((short) Integer.parseInt(words.get(1))).putShort((short) Integer.parseInt(words.get(2))).put((byte) -59);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
            // When no scan is running this list is empty, as the BLE test checks after
            // StopBLEScan, so the advert is lost.
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(device, -60, record.array());
            }
        } else if (command.equals("wait")) {
            // idleFor moves Robolectric's clock and runs the delayed tasks that fall due.
            // Fractions work, so wait 0.5 advances 500 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words.get(0)) * 1000)));
        } else {
            return call(command, words);
        }
        return settle();
    }

    private List<String> call(String name, List<String> args) throws Exception {
        for (Method method : MainActivity.class.getMethods()) {
            // The first public method with this name and argument count is called. Every argument
            // is a String, so a method taking other types fails in invoke.
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object value = method.invoke(activity, args.toArray());
                List<String> out = settle();
                if (value != null) {
                    // A non-null result leads the output as return <value>; void methods give null
                    // and add nothing.
                    out.add(0, "return " + value);
                }
                return out;
            }
        }
        return new ArrayList<>(List.of("unknown method " + name + " with " + args.size() + " arguments"));
    }

    // Runs the main looper until every server call has been answered and handled, then gives what reached Unity
    private List<String> settle() throws InterruptedException {
        List<String> out = new ArrayList<>();
        // The queue is read by reflection. Without NFC it is not read, so only the looper is
        // waited for.
        RequestQueue queue = activity.NFCPresent ? ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "nfcHelper"), "requestQueue") : null;
        // Volley keeps each request in this set from add until finish and guards the set with its
        // own lock, so it is read under synchronized.
        Set<?> pending = queue == null ? Set.of() : ReflectionHelpers.getField(queue, "mCurrentRequests");
        // Answers arrive on Volley's network threads in real time, while their delivery waits on
        // the main looper. So idling and polling repeat every 10 ms for at most 20 s, and on
        // timeout whatever has arrived is still returned.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            boolean done;
            synchronized (pending) {
                done = pending.isEmpty();
            }
            // A handled answer may post more work or send another request, so the loop ends only
            // when both are quiet.
            if (done && shadowOf(getMainLooper()).isIdle()) {
                break;
            }
        }
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; unitySeen < unity.size(); unitySeen++) {
            out.add("unity " + unity.get(unitySeen).msg);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from the shadow's private text field.
            out.add("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        return out;
    }
}
