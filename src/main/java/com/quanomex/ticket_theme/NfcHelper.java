/*
 * Wraps the phone's NFC adapter and one Volley request queue for an activity. Foreground dispatch
 * sends tag intents to that activity, and the helper reads the tag UID and the first NDEF record
 * from them. GET requests and form-encoded POST requests go through the shared queue, whose URL
 * rewriter can redirect the built-in server address. Each answer reaches the caller's callback on
 * success, while failures are only logged.
 */
package com.quanomex.ticket_theme;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NfcHelper {

    // Adresse du serveur de tickets écrite dans MainActivity ; la propriété système "tickets.server" la remplace (ex. http://127.0.0.1:8080)
    static final String SERVER_ORIGIN = "https://tickets.example";

    private final Activity activity;
    private final NfcAdapter nfcAdapter;
    private final RequestQueue requestQueue;

    public interface VolleyCallback {
        void onSuccess(String result);
    }

    public NfcHelper(Activity activity, Context context) {
        this.activity = activity;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // The property is read on each request, so it can be set after this constructor runs. A
        // URL starting with SERVER_ORIGIN keeps its path and gets the property's value in front;
        // any other URL is left as it is.
        this.requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String server = System.getProperty("tickets.server");
                if (server != null && url.startsWith(SERVER_ORIGIN)) {
                    return server + url.substring(SERVER_ORIGIN.length());
                }
                return url;
            }
        })));
        // A queue built by hand, unlike one from Volley.newRequestQueue, must be started before
        // its dispatchers take requests. NoCache means every GET reaches the server.
        this.requestQueue.start();
    }

    public boolean isNfcEnabledDevice() {
        // getDefaultAdapter gives null on a device without NFC, and both checks rest on that.
        return nfcAdapter != null;
    }

    public boolean isNfcActivated() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Needs a non-null adapter, so callers check isNfcEnabledDevice first. SINGLE_TOP brings taps
     * back to the running activity through onNewIntent. The PendingIntent stays mutable so the
     * system can add the tag extras, and null filters let every tag through.
     */
    public void enableForegroundDispatch() {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void disableForegroundDispatch() {
        nfcAdapter.disableForegroundDispatch(activity);
    }

    public boolean isNfcIntent(Intent intent) {
        // Any intent carrying a tag counts, whether or not it holds an NDEF message.
        return intent.hasExtra(NfcAdapter.EXTRA_TAG);
    }

    public NdefMessage getNdefMessageFromIntent(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return null;
        }
        // Only the first message is read; a tag with no NDEF data gives null here.
        return (NdefMessage) messages[0];
    }

    public String getUID(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        StringBuilder uid = new StringBuilder();
        // An intent without a tag makes tag null, and this line then throws. Each ID byte becomes
        // two uppercase hex digits, with a negative byte counted as unsigned, so bytes 04 and A1
        // give "04A1".
        for (byte b : tag.getId()) {
            uid.append(String.format("%02X", b));
        }
        return uid.toString();
    }

    // Contenu brut du premier enregistrement : octet d'état et code de langue compris
    public String getNdefTextFromIntent(Intent intent) {
        // When the intent holds no NDEF message, getNdefMessageFromIntent returns null and this
        // line throws NullPointerException.
        return new String(getNdefMessageFromIntent(intent).getRecords()[0].getPayload(), StandardCharsets.UTF_8);
    }

    public void volleyStringRequest(final VolleyCallback callback, String url) {
        // Volley sends params only as a request body, and a GET has none, so the empty map adds
        // nothing.
        send(callback, Request.Method.GET, url, new HashMap<String, String>());
    }

    public void volleyStringSend(final VolleyCallback callback, String url, String nuid, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("nNUID", nuid);
        params.put("nVALUE", value);
        send(callback, Request.Method.POST, url, params);
    }

    /**
     * Same fields as volleyStringSend, with the credit in nVALUE and the date added as nDATE.
     */
    public void volleyStringSendAD(final VolleyCallback callback, String url, String nuid, String ad, String date) {
        Map<String, String> params = new HashMap<>();
        params.put("nNUID", nuid);
        params.put("nVALUE", ad);
        params.put("nDATE", date);
        send(callback, Request.Method.POST, url, params);
    }

    public void volleyStringOrder(final VolleyCallback callback, String url, String v1, String v2, String v3, String v4,
                                  String v5, String v6, String v7, String v8, String v9, String v10, String v11, String v12) {
        send(callback, Request.Method.POST, url, values(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12));
    }

    public void volleyStringPaiement(final VolleyCallback callback, String url, String v1, String v2, String v3,
                                     String v4, String v5, String v6) {
        send(callback, Request.Method.POST, url, values(v1, v2, v3, v4, v5, v6));
    }

    // Champs nVALUE1, nVALUE2... d'une commande ou d'une demande de gains
    private static Map<String, String> values(String... values) {
        Map<String, String> params = new HashMap<>();
        // Fields are numbered from 1 in argument order, so twelve values fill nVALUE1 to nVALUE12.
        for (int i = 0; i < values.length; i++) {
            params.put("nVALUE" + (i + 1), values[i]);
        }
        return params;
    }

    private void send(final VolleyCallback callback, int method, final String url, final Map<String, String> params) {
        requestQueue.add(new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged: the callback is never called, so the caller
                // gets no answer at all.
                Log.e("NfcHelper", "Echec de la requête " + url + " : " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
