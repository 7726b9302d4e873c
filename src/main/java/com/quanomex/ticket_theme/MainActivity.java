/*
 * Hosts the Unity player and links it to NFC ticket reads, a ticket server, BLE beacon scanning
 * and Wi-Fi Direct group messaging, reporting every result to Unity objects through
 * UnitySendMessage. A tag read in onNewIntent stores the tag UID, the decrypted serial and random
 * value, and the ticket theme, and the later server calls use these. Unity then calls the public
 * methods, which chain NfcHelper requests: a game start checks free games, then credit, debits,
 * raises the pot, reads and advances the serial, and builds game data for the stored theme.
 * NfcHelper, Bluetooth and the Wi-Fi Direct receiver exist only when the device reports NFC, so
 * every method that uses them assumes an NFC-capable device.
 */
package com.quanomex.ticket_theme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.abemart.wroup.client.WroupClient;
import com.abemart.wroup.common.WiFiDirectBroadcastReceiver;
import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.ClientConnectedListener;
import com.abemart.wroup.common.listeners.ClientDisconnectedListener;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceConnectedListener;
import com.abemart.wroup.common.listeners.ServiceDiscoveredListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.abemart.wroup.service.WroupService;
import com.unity3d.player.UnityPlayerActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.unity3d.player.UnityPlayer.UnitySendMessage;

public class MainActivity extends UnityPlayerActivity implements DataReceivedListener, ClientConnectedListener, ClientDisconnectedListener {

    public String maj = null;
    public static boolean call1 = false;
    public static boolean call2 = false;
    public static boolean call3 = false;

    public String resultat2 = null;
    public String newMess = null;
    public String result2 = null;


    /**
     * Credit balance as last parsed from the server by Controle_Lecture_AD_Pour_Jeu, held after
     * the 5-unit debit; Flash_Gain_Cagnotte adds the pot to this value, and it stays 0 until the
     * first credit read.
     */
    public Integer Ar_Rest = 0;
    /**
     * Free-game count read by Controle_Lecture_PG_Pour_Jeu; it is decremented locally and the
     * result is written back with RegPG.
     */
    public Integer PG_Rest = 0;

    /**
     * Current game serial as returned by the server in Pre_Preparation_Jeux; it is sent in the
     * serial lookups and parsed as an integer by NextSerial.
     */
    public String serial_val = "";

    public String cagnotte_NUID = "";
    public String flash_NUUID = "";
    public String newserial_val = null;
    public String cagnotte = "";

    public String Online_Alea = "";

    /**
     * First dash-separated field of the decrypted tag text; onNewIntent compares it with the tag
     * UID, and the pot checks compare it with server answers.
     */
    public String NPID = "";
    /**
     * Second dash-separated field of the decrypted tag text, or empty when the text has no dash;
     * Flash_Preparation_Cagnotte_Alea sends it to the server.
     */
    public String Alea = "";

    /**
     * Local copy of the pot amount; Flash_Suivi_Cagnotte sets it from the server, Inc_Cagnotte
     * adds to it and sends the sum, and Flash_Gain_Cagnotte rounds it into the credit.
     */
    public Float new_cagnotte = 0f;
    public Integer AD_cagnotte = 0;

    public String AD = "";

    /**
     * Tag text after its first three characters are dropped; Decrypt_NDEF can decrypt it again
     * later.
     */
    public String NDEFmesEncrypt = "";
    public String NDEFmesDecrypt = "";
    public String Cagnotte_Used = "";
    public String Online_NUID = "";

    /**
     * Next serial computed by NextSerial; it stays null until then, and the RegSerial callback
     * reads it through toString.
     */
    public Integer new_serial_val = null;

    /**
     * Static reference to the running activity, set in onCreate.
     */
    public static Context ctx;
    public static Context ctx2;
    private NfcHelper nfcHelper;
    /**
     * Set once in onCreate; every lifecycle and intent handler checks it because nfcHelper and the
     * receiver are created only when it is true.
     */
    public boolean NFCPresent = false;

    private BluetoothAdapter btAdapter;

    private BluetoothManager btManager;
    /**
     * Created during field initialisation on the thread that builds the activity, so scanRunnable
     * always runs on that thread's looper.
     */
    private Handler scanHandler = new Handler();
    /**
     * scanRunnable toggles scanning on each run, so the radio alternates 6 seconds scanning with 6
     * seconds idle.
     */
    private int scan_interval_ms = 6000;
    /**
     * Tells scanRunnable whether its next run should stop the LE scan (true) or start it (false).
     */
    private boolean isScanning = false;
    /**
     * Gates the start and stop calls in scanRunnable; startBLEScan sets it, StopBLEScan and onStop
     * clear it.
     */
    private boolean AllowedScanning = false;
    protected static final String LOG_TAG = "Blutooth";

    /**
     * UUID of the last beacon matched by leScanCallback; once it is non-null, the next
     * scanRunnable run stops scanning and reports it.
     */
    public String BLEUUID = null;
    public String Major = null;
    public String Minor = null;

    /**
     * UUIDs parsed from the second field of each point-of-sale row fetched by BLEPDV1 to BLEPDV4,
     * one slot per call in order 0 to 3.
     */
    UUID[] SBLEUUID= new UUID[4];

    /**
     * Comma-split point-of-sale rows from BLEPDV1 to BLEPDV4; Controle_BLEUUID reads field 1 as
     * the beacon UUID, field 2 as the code to send and field 3 as the "OUI" flag.
     */
    String[] parts_a = new String[4];
    String[] parts_b = new String[4];
    String[] parts_c = new String[4];
    String[] parts_d = new String[4];


    /**
     * NFCUUID and NUUID both hold the UID of the last tag read; NUUID is the key for every later
     * per-ticket request.
     */
    public String NFCUUID=null;
    public String NUUID=null;
    /**
     * Theme string fetched after a tag read; Preparation_Jeux uses it to choose which Data_Jeux
     * generator to run.
     */
    public String TICKET=null;


    /**
     * Wi-Fi Direct roles; each is created only by WroupClientDevice or WroupServerDevice, and
     * stays null until that happens.
     */
    public WroupClient wroupClient;
    public WroupService wroupService;

    /**
     * Created in onCreate only for NFC devices; registered in onResume and unregistered in
     * onPause.
     */
    public WiFiDirectBroadcastReceiver wiFiDirectBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static context fields point at this activity, so code holding only the class can
        // reach it.
        ctx = this;
        ctx2 = this;

        // The NFC feature flag decides everything else: without it no helper, Bluetooth manager or
        // receiver is created, and the handlers below do nothing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {

            NFCPresent = false;
            Toast.makeText(MainActivity.this, "Smartphone incompatible NFC, merci d'utiliser un autre appareil, vous ne pouvez pas jouer avec ce smartphone.", Toast.LENGTH_LONG).show();

        }else  {

            NFCPresent = true;
            Toast.makeText(MainActivity.this, "Smartphone compatible NFC, merci de bien vérifier que cette fonction est activée avant de jouer.", Toast.LENGTH_LONG).show();

        }

        if(NFCPresent == true) {

            // NfcHelper receives the activity twice, as both its context and its host.
            nfcHelper = new NfcHelper(this, this);
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();

            // The Bluetooth state only picks which toast is shown; scanning is started separately
            // through startBLEScan.
            if (btAdapter.isEnabled()){
                Toast.makeText(MainActivity.this, "Bluetooth activé, vous pouvez jouer en point de vente !", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(MainActivity.this, "Bluetooth est désactivé, merci de l'activer si vous souhaitez jouer en point de vente !", Toast.LENGTH_LONG).show();
            }

            // Hardware present but switched off: only a toast is shown, and the helper and
            // receiver are still built.
            if (!(nfcHelper.isNfcActivated())) {
                Toast.makeText(this, "Le NFC de votre téléphone est désactivé, merci de l'activer pour continuer !", Toast.LENGTH_LONG).show();
            }

            // The receiver is only fetched here; it starts listening in onResume.
            wiFiDirectBroadcastReceiver = WiFiP2PInstance.getInstance(this).getBroadcastReceiver();

        }

    }




    @Override
    protected void onResume() {
        super.onResume();

        if(NFCPresent == true) {

            // Foreground dispatch routes tag discoveries to onNewIntent while this activity is in
            // front; onPause turns it off again.
            if (nfcHelper.isNfcEnabledDevice()) {
                nfcHelper.enableForegroundDispatch();
            }
            // The four actions cover the Wi-Fi P2P state, peer list, connection and this-device
            // changes that the receiver handles.
            IntentFilter intentFilter = new IntentFilter();
            // Indicates a change in the Wi-Fi P2P status.
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            // Indicates a change in the list of available peers.
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            // Indicates the state of Wi-Fi P2P connectivity has changed.
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            // Indicates this device's details have changed.
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            // Each onResume registration is paired with the unregisterReceiver in onPause, so the
            // receiver is never registered twice.
            registerReceiver(this.wiFiDirectBroadcastReceiver, intentFilter);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if(NFCPresent == true) {

            if (nfcHelper.isNfcEnabledDevice()) {
                // Dispatch must be released before the activity leaves the foreground, mirroring
                // onResume.
                nfcHelper.disableForegroundDispatch();
            }

            // Matches the registration in onResume; both calls sit under the same NFCPresent
            // check.
            unregisterReceiver(this.wiFiDirectBroadcastReceiver);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null check is needed because each role exists only after Unity has called
        // WroupServerDevice or WroupClientDevice.
        if(NFCPresent == true) {
            if (this.wroupService != null) {
                this.wroupService.disconnect();
            }

            if (this.wroupClient != null) {
                this.wroupClient.disconnect();
            }
        }


    }

    /**
     * Only logs the outcome; no state changes on grant or denial.
     */
    private void OnPermissionCallback(boolean granted) {
        if(granted) {
            Log.i("permission", "permission granted xD");
        }
        else {
            Log.i("permission", "permission denied :(");

        }
    }

    /**
     * Runs for each tag delivered by foreground dispatch; a tag without an NDEF message gives only
     * the not-found toast.
     */
    @Override
    protected void onNewIntent(Intent intent) {



        if(NFCPresent == true) {

            if(nfcHelper.isNfcIntent(intent)) {
                if(nfcHelper.getNdefMessageFromIntent(intent)!=null) {

                    // Unity is told a readable tag arrived before any parsing, so this message is
                    // sent even when decryption later fails.
                    UnitySendMessage("NFCJavaCom","Update_NFC","NFC_OK");

                    // The UID becomes the key for all later requests, through NUUID.
                    String NUID = nfcHelper.getUID(intent);
                    NFCUUID = NUID;
                    NUUID = NUID;

                    UnitySendMessage("NFCJavaCom","Update_NUID",NUID);

                    NDEFmesEncrypt = nfcHelper.getNdefTextFromIntent(intent);

                    NDEFmesEncrypt = NDEFmesEncrypt.substring(3); // Supprime les 3 premiers char au début du string

                    UnitySendMessage("NFCJavaCom","Update_NPID",NDEFmesEncrypt);

                    // When decryption throws, the text is set to empty, so the split below yields
                    // one empty field: NPID and Alea both become empty strings.
                    try {
                        NDEFmesDecrypt = AESEncyption.decrypt(NDEFmesEncrypt); // Decrypte le message contenu sur le NFC
                    } catch (Exception e) {
                        e.printStackTrace();
                        NDEFmesDecrypt = "";
                    }

                    NDEFmesDecrypt = NDEFmesDecrypt.trim(); // Enlève les espaces superflus au début et à la fin du string

                    // Example: decrypted text "ABC-42" gives NPID "ABC" and Alea "42"; text
                    // without a dash gives the whole string as NPID and an empty Alea.
                    String[] parts = NDEFmesDecrypt.split("-"); // Scinde en plusieurs substrings en fonction du caractère renseigné entre les parenthèses
                    NPID = parts[0]; // Numéro de série attendu du ticket
                    Alea = parts.length > 1 ? parts[1] : ""; // Valeur aléatoire du ticket


                    // The match only controls the toast; the server requests below run whether or
                    // not the UID equals NPID.
                    if (NFCUUID.equals(NPID)) {
                        Toast.makeText(this, "Ticket SuperJackpot authentique trouvé, merci de patienter pendant le chargement !", Toast.LENGTH_LONG).show();
                    }

                    // Demande les informations concernant le ticket au serveur
                    this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
                        // The five requests are sent without waiting for each other, so their
                        // callbacks can reach Unity in any order; only the theme and credit
                        // answers are also stored in fields.
                        @Override
                        public void onSuccess(String result) {
                            TICKET = result.trim();
                            UnitySendMessage("NFCJavaCom","Update_TICKET",TICKET);
                        }
                    }, "https://tickets.example/ticket_get_theme.php?nNUID="+NUID);

                    this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {

                            UnitySendMessage("NFCJavaCom","Update_Message",result.trim());
                        }
                    }, "https://tickets.example/ticket_get_message.php?nNUID="+NUID);

                    this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // The credit string is kept in AD as well as forwarded.
                            AD = result.trim();
                            UnitySendMessage("NFCJavaCom","Update_AD",AD);

                        }
                    }, "https://tickets.example/ticket_get_ad.php?nNUID="+NUID);


                    this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            UnitySendMessage("NFCJavaCom","Update_Used",result.trim());

                        }
                    }, "https://tickets.example/ticket_get_used.php?nNUID="+NUID);

                    this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            UnitySendMessage("NFCJavaCom","Update_Alea",result.trim());

                        }
                    }, "https://tickets.example/ticket_get_alea.php?nNUID="+NUID);


                }else{
                    Toast.makeText(this, "Ticket SuperJackpot introuvable.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Unity calls this to learn about missing NFC; it sends a message only when the flag is false
     * and stays silent otherwise.
     */
    public void isIncompatibleNFC(){

        if(NFCPresent == false) {
            UnitySendMessage("NFCIncompatible", "IncompatibleNFC", "true");

        }
    }


    /**
     * Saves a message for a ticket; once the server confirms, the new-message flag is set to "1"
     * through RegNewMes, keyed by the NUUID field rather than by the nuid argument.
     */
    public void RegMes(String message, String nuid) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Message enregistré avec succès !", Toast.LENGTH_LONG).show();
                RegNewMes("1",NUUID);

            }
        }, "https://tickets.example/ticket_set_message.php", nuid, message);


    }
    /**
     * Writes the new-message flag for a ticket: RegMes sets it to "1" and Lecture_Message_Simple
     * clears it with "0".
     */
    public void RegNewMes(String flag, String nuid) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Nouveau message validé !", Toast.LENGTH_LONG).show();

            }
        }, "https://tickets.example/ticket_set_new_mess.php", nuid, flag);


    }

    /**
     * Writes a credit value together with a timestamp string; the callers pass DateFormat output
     * in the device's default locale.
     */
    public void RegAD(String AD,String nuid, String date) {

        this.nfcHelper.volleyStringSendAD(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Crédit mis à jour avec succès", Toast.LENGTH_LONG).show();

            }
        }, "https://tickets.example/ticket_set_ad.php", nuid, AD, date);


    }

    /**
     * Writes the free-game count; Controle_Lecture_PG_Pour_Jeu passes the already decremented
     * value.
     */
    public void RegPG(String PG,String nuid) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Crédit parties gratuites mis à jour", Toast.LENGTH_LONG).show();

            }
        }, "https://tickets.example/ticket_set_PG.php", nuid, PG);

    }

    /**
     * Marks a ticket as used; the callers pass "1" when a game starts, and the response is
     * ignored.
     */
    public void RegUsed(String used,String nuid) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {


            }
        }, "https://tickets.example/ticket_set_used.php", nuid, used);

    }

    /**
     * Writes a random value for a ticket; the response is ignored.
     */
    public void RegAlea(String alea,String nuid) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {


            }
        }, "https://tickets.example/ticket_set_alea.php", nuid, alea);

    }

    /**
     * Passes the twelve order values, in order, to NfcHelper.volleyStringOrder; only the success
     * toast runs here.
     */
    public void RegOrder(String orderValue1, String orderValue2, String orderValue3, String orderValue4, String orderValue5,
                         String orderValue6, String orderValue7, String orderValue8, String orderValue9, String orderValue10,
                         String orderValue11, String orderValue12) {

        this.nfcHelper.volleyStringOrder(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Commande enregistrée avec succès, vous recevrez votre commande très prochainement", Toast.LENGTH_LONG).show();




            }
        }, "https://tickets.example/ticket_set_orders.php" , orderValue1, orderValue2, orderValue3, orderValue4, orderValue5,
                orderValue6, orderValue7, orderValue8, orderValue9, orderValue10,
                orderValue11, orderValue12);


    }

    /**
     * Passes the six payout values, in order, to NfcHelper.volleyStringPaiement and shows a
     * confirmation on success.
     */
    public void RegPaiement(String paymentValue1, String paymentValue2, String paymentValue3,String paymentValue4, String paymentValue5,
                            String paymentValue6) {

        this.nfcHelper.volleyStringPaiement(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {


                Toast.makeText(MainActivity.this, "Demande de gains bien enregistrée, vos gains seront versés sur votre compte Paypal rapidement après contrôle", Toast.LENGTH_LONG).show();




            }
        }, "https://tickets.example/ticket_set_gains.php",paymentValue1, paymentValue2, paymentValue3,paymentValue4, paymentValue5,
                paymentValue6);

    }

    /**
     * Stores the next serial; the first value sent is always the literal "1" and the second is the
     * serial argument, with flag taking no part in the request.
     */
    public void RegSerial(String serial, String flag) {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // Each Unity send has its own try, so an exception from the first target does not
                // stop the second.
                try {
                    UnitySendMessage("NFCJavaCom2", "Update_NextSerial", new_serial_val.toString());
                } catch (Exception e) {
                    System.out.println("Exception occurred");
                }
                try {
                    UnitySendMessage("WroupGO", "Update_NextSerial", new_serial_val.toString());
                } catch (Exception e) {
                    System.out.println("Exception occurred");
                }
            }
        }, "https://tickets.example/ticket_set_serial.php", "1", serial);


    }

    /**
     * Records the serial being consumed together with the decrypted tag text; NextSerial calls it
     * before incrementing, so it sends the old serial_val.
     */
    public void RegSerialGainJeux() {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

            }
        }, "https://tickets.example/ticket_set_serial_gain_serials.php", serial_val, NDEFmesDecrypt);


    }



    /**
     * Posting with no delay makes the first toggle start the LE scan at once; each later toggle is
     * six seconds apart.
     */
    public void startBLEScan() {

        this.AllowedScanning = true;

        scanHandler.post(scanRunnable);
        Toast.makeText(MainActivity.this, "Scan radio en cours... Merci de patienter quelques secondes le temps de trouver une balise", Toast.LENGTH_LONG).show();

    }

    /**
     * Trace from a fresh start: isScanning is false, so the scan starts and isScanning becomes
     * true; six seconds later the scan stops and the flag flips back, and so on until a beacon is
     * found or StopBLEScan runs.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {

            if (AllowedScanning == true){

                if (isScanning) {
                    if (btAdapter != null) {
                        btAdapter.stopLeScan(leScanCallback);
                    }
                } else {
                    if (btAdapter != null) {
                        btAdapter.startLeScan(leScanCallback);
                    }
                }
            }

            // The flag flips even when scanning is not allowed, so its phase keeps alternating on
            // every run.
            isScanning = !isScanning;

            // The next run is queued before the beacon check, so the removeCallbacks inside
            // StopBLEScan cancels exactly this pending run.
            scanHandler.postDelayed(this, scan_interval_ms);

            // Unity gets an answer on every run: the beacon UUID once one is known, or "No Beacon"
            // otherwise.
            if (BLEUUID != null) {
                StopBLEScan();
                UnitySendMessage("BLEJavaCom","Update_BTUUID",BLEUUID);
            }else{
                UnitySendMessage("BLEJavaCom","Update_BTUUID","No Beacon");
            }

        }
    };


    /**
     * Called for every LE advertisement found; it only parses the record and stores the result in
     * fields, leaving reporting to scanRunnable.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {


                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    // Recherche de l'en-tête iBeacon dans l'enregistrement d'annonce
                    int startByte = 2;
                    boolean patternFound = false;
                    while (startByte <= 5) {
                        if (    (scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                                (scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                            patternFound = true;
                            break;
                        }
                        startByte++;
                    }

                    if (patternFound) {
                        //Convert to hex String
                        byte[] uuidBytes = new byte[16];
                        // The 16 UUID bytes begin four bytes after the start offset, right after
                        // the two matched header bytes.
                        System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                        // The 32 hex characters are then cut into 8-4-4-4-12 groups to give the
                        // usual dashed UUID form.
                        String hexString = bytesToHex(uuidBytes);

                        //Here is your UUID
                        String uuid = hexString.substring(0,8) + "-" +
                                hexString.substring(8,12) + "-" +
                                hexString.substring(12,16) + "-" +
                                hexString.substring(16,20) + "-" +
                                hexString.substring(20,32);

                        //Here is your Major value
                        int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);

                        //Here is your Minor value
                        int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

                        Log.i(LOG_TAG, "UUID: " +uuid+ "\\nmajor: " +major+ "\\nminor" +minor);

                        // Any advertisement with this layout overwrites the previous result;
                        // nothing here checks it against SBLEUUID.
                        BLEUUID = uuid;
                        Major = String.valueOf(major);
                        Minor = String.valueOf(minor);
                    }
                }
            };



    /**
     * Uppercase digits, so bytesToHex and the UUID built from it are always uppercase.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes each byte as two characters, high nibble first; masking with 0xFF makes a negative
     * byte such as -1 come out as "FF" instead of indexing below zero.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Cancels the queued scan toggles and blocks any further start or stop calls while the
     * activity is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        scanHandler.removeCallbacks(scanRunnable);
        AllowedScanning = false;
    }

    /**
     * Stops any running LE scan, drops the pending toggle and blocks future ones; startBLEScan is
     * needed to resume.
     */
    public void StopBLEScan() {

        if (btAdapter != null) {
            btAdapter.stopLeScan(leScanCallback);
        }
        scanHandler.removeCallbacks(scanRunnable);
        AllowedScanning = false;
    }


    /**
     * Asks the server for the name belonging to a beacon UUID and forwards the trimmed answer to
     * Unity.
     */
    public void BLEReturn(String uuid) {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                UnitySendMessage("NFCJavaCom","Update_BTNAME",result.trim());
            }
        }, "https://tickets.example/scriptBLE.php?nUUID="+uuid);


    }


    /**
     * Loads the first point-of-sale row for a departement; field 1 must parse as a UUID, otherwise
     * UUID.fromString throws before Unity receives the row.
     */
    public void BLEPDV1(String departement) {


        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                parts_a = trim.split(","); // Scinde en plusieurs substrings en fonction du caractère renseigné entre les parenthèses
                SBLEUUID[0] = UUID.fromString(parts_a[1]);
                UnitySendMessage("BLEJavaCom","Update_PDV1",trim);

            }
        }, "https://tickets.example/script_BLE.php?nDepartement="+departement);
    }

    /**
     * Same request and parsing as BLEPDV1, filling parts_b, slot 1 and the Update_PDV2 message.
     */
    public void BLEPDV2(String departement) {


        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                parts_b = trim.split(","); // Scinde en plusieurs substrings en fonction du caractère renseigné entre les parenthèses
                SBLEUUID[1] = UUID.fromString(parts_b[1]);
                UnitySendMessage("BLEJavaCom","Update_PDV2",trim);

            }
        }, "https://tickets.example/script_BLE.php?nDepartement="+departement);
    }

    /**
     * Same request and parsing as BLEPDV1, filling parts_c, slot 2 and the Update_PDV3 message.
     */
    public void BLEPDV3(String departement) {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                parts_c = trim.split(","); // Scinde en plusieurs substrings en fonction du caractère renseigné entre les parenthèses
                SBLEUUID[2] = UUID.fromString(parts_c[1]);
                UnitySendMessage("BLEJavaCom","Update_PDV3",trim);

            }
        }, "https://tickets.example/script_BLE.php?nDepartement="+departement);
    }

    /**
     * Same request and parsing as BLEPDV1, filling parts_d, slot 3 and the Update_PDV4 message.
     */
    public void BLEPDV4(String departement) {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                parts_d = trim.split(","); // Scinde en plusieurs substrings en fonction du caractère renseigné entre les parenthèses
                SBLEUUID[3] = UUID.fromString(parts_d[1]);
                UnitySendMessage("BLEJavaCom","Update_PDV4",trim);

            }
        }, "https://tickets.example/script_BLE.php?nDepartement="+departement);
    }



    /**
     * The code "_a" to "_d" selects which stored row to test; a row matches when its field 1
     * equals the scanned UUID, field 3 is "OUI" and field 2 is not "0", and field 2 is then sent
     * as the promotion code.
     */
    public void Controle_BLEUUID(String Code_Comparaison) {

        // Replacing null with "0" lets the equals calls below run before any beacon has been seen;
        // the replacement stays in the field.
        if (BLEUUID==null) {

            BLEUUID = "0";
        }

        // Example: code "_b", parts_b = ["P", u, "20", "OUI"] and BLEUUID equal to u sends "20";
        // the "_a" test fails on its first condition, so control reaches the "_b" branch.
        if ("_a".equals(Code_Comparaison) && BLEUUID.equals(parts_a[1]) && "OUI".equals(parts_a[3]) && !"0".equals(parts_a[2])){

            Toast.makeText(MainActivity.this, "Point de vente en cours de promotion détecté, profitez de vos avantages !", Toast.LENGTH_LONG).show();
            UnitySendMessage("BLEJavaCom","Update_Code",parts_a[2]);
        }else{

            if ("_b".equals(Code_Comparaison) && BLEUUID.equals(parts_b[1]) && "OUI".equals(parts_b[3]) && !"0".equals(parts_b[2])){

                Toast.makeText(MainActivity.this, "Point de vente en cours de promotion détecté, profitez de vos avantages !", Toast.LENGTH_LONG).show();
                UnitySendMessage("BLEJavaCom","Update_Code",parts_b[2]);
            }else{

                if ("_c".equals(Code_Comparaison) && BLEUUID.equals(parts_c[1]) && "OUI".equals(parts_c[3]) && !"0".equals(parts_c[2])){

                    Toast.makeText(MainActivity.this, "Point de vente en cours de promotion détecté, profitez de vos avantages !", Toast.LENGTH_LONG).show();
                    UnitySendMessage("BLEJavaCom","Update_Code",parts_c[2]);
                }else{

                    if ("_d".equals(Code_Comparaison) && BLEUUID.equals(parts_d[1]) && "OUI".equals(parts_d[3]) && !"0".equals(parts_d[2])){

                        Toast.makeText(MainActivity.this, "Point de vente en cours de promotion détecté, profitez de vos avantages !", Toast.LENGTH_LONG).show();
                        UnitySendMessage("BLEJavaCom","Update_Code",parts_d[2]);
                    }else{

                        // Reached for an unknown code or any failed condition; Unity then receives
                        // "0" as the code.
                        UnitySendMessage("BLEJavaCom","Update_Code","0");
                        Toast.makeText(MainActivity.this, "Point de vente en cours de promotion non détecté à proximité !", Toast.LENGTH_LONG).show();
                    }

                }

            }

        }



    }

    /**
     * Shows the promotion-found toast on request, with no other effect.
     */
    public void PDV_Success() {

            Toast.makeText(MainActivity.this, "Point de vente en cours de promotion détecté, profitez de vos avantages !", Toast.LENGTH_LONG).show();

    }

    /**
     * Shows the promotion-not-found toast on request, with no other effect.
     */
    public void PDV_Failure() {

        Toast.makeText(MainActivity.this, "Point de vente en cours de promotion non détecté à proximité !", Toast.LENGTH_LONG).show();

    }


    /**
     * Reads the ticket's message, clears its new-message flag by sending "0", and forwards the
     * text to a separate Unity object.
     */
    public void Lecture_Message_Simple() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                RegNewMes("0",NUUID);
                UnitySendMessage("LectureMessageJava","Update_Message",result.trim());
            }
        }, "https://tickets.example/ticket_get_message.php?nNUID="+NUUID);


    }


    /**
     * Only the exact answers "false" and "true" produce a message, to the Switch and NoSwitch
     * methods; any other answer is ignored.
     */
    public void Controle_Switcher() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String trim = result.trim();

                if("false".equals(trim)) {

                    UnitySendMessage("Switch","Switch",trim);
                }else{

                    if("true".equals(trim)) {

                        UnitySendMessage("Switch","NoSwitch",trim);
                    }
                }

            }
        }, "https://tickets.example/ticket_get_switch.php?nNUID=switch");


    }

    /**
     * The pot-recharge promotion value goes to the same Unity method that Controle_BLEUUID uses
     * for beacon codes.
     */
    public void PromotionsRecharge() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                UnitySendMessage("BLEJavaCom","Update_Code",result.trim());

            }
        }, "https://tickets.example/ticket_get_promo.php?nNUID=promoRecharge");


    }

    /**
     * Forwards the ticket promotion value to its own Unity object.
     */
    public void PromotionsTickets() {
        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                UnitySendMessage("PromoTickets","Update_PromoTickets",result.trim());

            }
        }, "https://tickets.example/ticket_get_promo.php?nNUID=promoTickets");


    }

    /**
     * Reads the current credit for the stored tag and sends it to both game objects, each in its
     * own try.
     */
    public void Controle_Lecture_AD() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                try {
                    UnitySendMessage("NFCJavaCom2","Update2_AD",trim);
                } catch(Exception e){
                    System.out.println("Exception occurred");

                }
                try {
                    UnitySendMessage("WroupGO","Update2_AD", trim);
                } catch(Exception e){
                    System.out.println("Exception occurred");
                }

            }
        }, "https://tickets.example/ticket_get_ad.php?nNUID="+NUUID);
    }
    /**
     * Uses the credit endpoint with a fixed key instead of NUUID and sends the answer to the PIN
     * check object.
     */
    public void Controle_Lecture_PIN() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                try {
                    UnitySendMessage("ControlePIN","Verif_PIN",trim);
                } catch(Exception e){
                    System.out.println("Exception occurred");

                }
            }
        }, "https://tickets.example/ticket_get_ad.php?nNUID=9FB41C2AD59199A");
    }

    /**
     * Reads the new-message flag for the stored tag and sends it to both game objects.
     */
    public void Controle_Lecture_NewMes() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();

                try {
                    UnitySendMessage("NFCJavaCom2","Update_NewMes",trim);
                } catch(Exception e){
                    System.out.println("Exception occurred");

                }
                try {
                    UnitySendMessage("WroupGO","Update_NewMes", trim);
                } catch(Exception e){
                    System.out.println("Exception occurred");
                }
            }
        }, "https://tickets.example/ticket_get_new_mess.php?nNUID="+NUUID);
    }

    /**
     * Starts a game. With free games left, for example 3, the count becomes 2 and is saved, the
     * ticket is marked used, the pot grows and game setup begins; with 0 it falls through to the
     * credit check.
     */
    public void Controle_Lecture_PG_Pour_Jeu() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // A non-numeric answer makes parseInt throw, which ends this callback before any
                // branch runs.
                PG_Rest = Integer.parseInt(result.trim());


                if(PG_Rest >0) {

                    Toast.makeText(MainActivity.this, "Vous disposez de parties gratuites, votre compte ne sera pas débité", Toast.LENGTH_LONG).show();
                    PG_Rest = PG_Rest-1;
                    RegPG(Integer.toString(PG_Rest), NUUID);
                    RegUsed("1",NUUID);
                    Inc_Cagnotte();
                    Pre_Preparation_Jeux();





                }else{

                    Toast.makeText(MainActivity.this, "Pas de partie gratuite.", Toast.LENGTH_LONG).show();
                    Controle_Lecture_AD_Pour_Jeu();
                }


            }
        }, "https://tickets.example/ticket_get_PG.php?nNUID="+NUUID);

    }

    /**
     * Needs at least 5 credits: 12 becomes 7 and is saved with a timestamp, the ticket is marked
     * used, the pot grows and setup begins, while 4 only shows a toast and asks Unity to reload.
     */
    public void Controle_Lecture_AD_Pour_Jeu() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Ar_Rest = Integer.parseInt(result.trim());

                if(Ar_Rest < 5) {

                    Toast.makeText(MainActivity.this, "Crédit insuffisant pour lancer une partie, merci de recharger", Toast.LENGTH_LONG).show();
                    try {
                        UnitySendMessage("NFCJavaCom2","Reload", "0");
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }
                }else {


                    String currentDateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    Ar_Rest = Ar_Rest-5;
                    RegAD(Integer.toString(Ar_Rest),NUUID,currentDateTime);
                    RegUsed("1",NUUID);
                    Inc_Cagnotte();
                    Toast.makeText(MainActivity.this, "Votre compte sera débité de 5 euros pour cette partie.", Toast.LENGTH_LONG).show();
                    try {
                        // Unity gets the locally computed balance right away rather than a value
                        // read back from the server.
                        UnitySendMessage("NFCJavaCom2","Update2_AD", Ar_Rest.toString());
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }
                    try {
                        UnitySendMessage("WroupGO","Update2_AD", Ar_Rest.toString());
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }
                    Pre_Preparation_Jeux();
                }

            }
        }, "https://tickets.example/ticket_get_ad.php?nNUID="+NUUID);
    }


    /**
     * Decrypts the stored tag text again; on failure the previous decrypted value is kept, whereas
     * onNewIntent clears it.
     */
    public void Decrypt_NDEF() {


        try {
            NDEFmesDecrypt = AESEncyption.decrypt(NDEFmesEncrypt); // Decrypte le message contenu sur le NFC
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the pot status and decrypts it: "NONUSED" starts the win check, "USED" shows a toast,
     * and anything else, including a failed decryption, which leaves an empty string, does
     * nothing.
     */
    public void SuperCagnotte_Used() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String trim = result.trim();


                try {
                    Cagnotte_Used = AESEncyption.decrypt(trim);
                } catch (Exception e) {
                    e.printStackTrace();
                    Cagnotte_Used = "";
                }

                Cagnotte_Used =Cagnotte_Used.trim();

                if("NONUSED".equals(Cagnotte_Used)) {

                    Flash_Preparation_Cagnotte_Alea();

                }else{

                    if("USED".equals(Cagnotte_Used)) {
                        Toast.makeText(MainActivity.this, "La cagnotte a déjà été remportée par quelqu'un !", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }, "https://tickets.example/ticket_get_SC_used.php?nINDEXX=1");
    }
    /**
     * Second step of the pot check: the server maps the tag's random value to a UID, and only a
     * UID equal to NPID leads to the final step.
     */
    public void Flash_Preparation_Cagnotte_Alea() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Online_NUID = result.trim();

                if(NPID.equals(Online_NUID)) {
                    Flash_Preparation_Cagnotte_NUID();
                }else{
                    Toast.makeText(MainActivity.this, "Désolé, votre ticket n'est pas gagnant pour le jeu de la super cagnotte !", Toast.LENGTH_LONG).show();
                }

            }
        }, "https://tickets.example/ticket_get_nuid_alea.php?nALEA="+Alea);
    }

    /**
     * Final step of the pot check: the server status for NPID must be exactly "GAGNANT" for the
     * win to be paid.
     */
    public void Flash_Preparation_Cagnotte_NUID() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Online_Alea = result.trim();

                if("GAGNANT".equals(Online_Alea)) {

                    Toast.makeText(MainActivity.this, "Bravo, votre ticket est gagnant, vous remportez le montant de la super cagnotte !", Toast.LENGTH_LONG).show();
                    Flash_Gain_Cagnotte();
                }else{

                    Toast.makeText(MainActivity.this, "Désolé, votre ticket n'est pas gagnant pour le jeu de la super cagnotte !", Toast.LENGTH_LONG).show();
                }

            }
        }, "https://tickets.example/ticket_get_nuid_alea_2.php?nNUID="+NPID);


    }




    /**
     * Reads the pot, stores it in new_cagnotte and sends its rounded value to both game objects;
     * Math.round on a float rounds halves up, so 12.5 becomes 13 and 12.4 becomes 12.
     */
    public void Flash_Suivi_Cagnotte() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                cagnotte = result.trim();
                // A non-numeric answer throws here, so neither the field nor Unity is updated.
                new_cagnotte = Float.parseFloat(cagnotte);

                int iCagnotte = Math.round(new_cagnotte);

                try {
                    UnitySendMessage("NFCJavaCom2", "Update_Cagnotte",Integer.toString(iCagnotte));
                } catch(Exception e){
                    System.out.println("Exception occurred");

                }
                try {
                    UnitySendMessage("WroupGO", "Update_Cagnotte",Integer.toString(iCagnotte));
                } catch(Exception e){
                    System.out.println("Exception occurred");

                }

            }
        }, "https://tickets.example/ticket_get_cagnotte.php?nINDEXX=1");


    }

    /**
     * Pays the pot into the credit: a pot of 37.4 rounds to 37, and with Ar_Rest at 8 the new
     * credit is 45; the pot and its status are then reset and the credit is read again.
     */
    public void Flash_Gain_Cagnotte() {


        String currentDateTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        AD_cagnotte = Math.round(new_cagnotte) + Ar_Rest;

        RegAD(Integer.toString(AD_cagnotte),NUUID,currentDateTime);

        RAZ_Cagnotte();
        RAZ_Cagnotte_Used();

        Controle_Lecture_AD();
    }

    /**
     * Sets the server pot for index "1" to "0.0"; the local new_cagnotte keeps its value until
     * Flash_Suivi_Cagnotte reads it again.
     */
    public void RAZ_Cagnotte() {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Toast.makeText(MainActivity.this, "Montant de la cagnotte remise à zéro " + result, Toast.LENGTH_LONG).show();

            }
        }, "https://tickets.example/ticket_set_cagnotte.php", "1", "0.0");

    }

    /**
     * Each game adds 0.10666 to the local pot and writes the sum: 10.0 becomes about 10.10666,
     * sent as Float.toString output.
     */
    public void Inc_Cagnotte() {

        new_cagnotte = new_cagnotte + 0.10666f;

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

            }
        }, "https://tickets.example/ticket_set_cagnotte.php", "1", new_cagnotte.toString());
    }

    /**
     * Writes a fixed string as the pot status for index "1"; SuperCagnotte_Used later reads this
     * status and decrypts it.
     */
    public void RAZ_Cagnotte_Used() {

        this.nfcHelper.volleyStringSend(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

            }
        }, "https://tickets.example/ticket_set_SC_used.php", "1", "5sTxoKDhpD+b9S5Pn2ooYg==");
    }



    /**
     * First setup step: stores the current serial, then checks it against the gain-serials record.
     */
    public void Pre_Preparation_Jeux() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                serial_val = result.trim();

                Pre_Preparation_Jeux_Gain_Serials();

            }
        }, "https://tickets.example/ticket_get_serial.php?nINDEXX=1");
    }

    /**
     * Only an answer of "0" for the serial lets the game go ahead: the serial is advanced and the
     * game data is built; any other answer shows an error with the serial.
     */
    public void Pre_Preparation_Jeux_Gain_Serials() {

        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                if ("0".equals(result.trim())) {

                    // NextSerial changes only new_serial_val, so Preparation_Jeux still sees the
                    // serial just consumed in serial_val.
                    NextSerial();
                    Preparation_Jeux();

                }else{
                    Toast.makeText(MainActivity.this, "Erreur de communication dans la base de données  " + serial_val, Toast.LENGTH_LONG).show();

                }


            }
        }, "https://tickets.example/ticket_get_used_gain_serials.php?nINDEXX="+serial_val );    }






    /**
     * Sends two requests keyed by serial_val. The first returns a code that feeds the Data_Jeux
     * generator chosen by TICKET (NOEL, ANNI, VACA or STVAL), and any other theme sends nothing.
     * The second always produces the scratch data.
     */
    public void Preparation_Jeux() {


        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String parsingCode = result.trim();


                //MAS
                if("NOEL".equals(TICKET)) {

                    // The code must be an integer, otherwise parseInt throws and no theme data is
                    // sent.
                    String[] masResult = Data_Jeux.MAS(Integer.parseInt(parsingCode),getApplicationContext());

                    // A null bonus from MAS is replaced with "0", so Unity always gets a string.
                    if (masResult[1] == null) { masResult[1] = "0"; }

                    String MAS= masResult[0];
                    String BONUSMAS= masResult[1];

                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_MAS",MAS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_MAS",MAS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_MAS_BONUS",BONUSMAS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_MAS_BONUS",BONUSMAS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }



                }




                //ANNI
                if("ANNI".equals(TICKET)) {
                    String STICKERS= Data_Jeux.Stickers(Integer.parseInt(parsingCode),getApplicationContext())[0];
                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_Symbole_Stickers",STICKERS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_Symbole_Stickers",STICKERS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                }

                //VACA
                if("VACA".equals(TICKET)) {

                    // Roulette returns the winning numbers and two sector values, sent to three
                    // separate Unity methods.
                    String[] rouletteResult = Data_Jeux.Roulette(Integer.parseInt(parsingCode),getApplicationContext());
                    String NUMEROS= rouletteResult[0];
                    String SECTOR1= rouletteResult[1];
                    String SECTOR2= rouletteResult[2];

                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_Symbole_Gagnant",NUMEROS);
                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_Symbole_Gagnant",NUMEROS);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_Symbole_Roulette",SECTOR1);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_Symbole_Roulette",SECTOR1);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_Symbole_Multiplie",SECTOR2);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_Symbole_Multiplie",SECTOR2);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }




                }

                //STVAL
                if("STVAL".equals(TICKET)) {




                    // StVal returns two values; each is sent to both game objects under its own
                    // method name.
                    String[] stValResult = Data_Jeux.StVal(Integer.parseInt(parsingCode),getApplicationContext());
                    String StVal1= stValResult[0];
                    String StVal2= stValResult[1];
                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_StVal1",StVal1);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }


                    try {
                        UnitySendMessage("NFCJavaCom2", "Update_StVal2",StVal2);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }

                    try {
                        UnitySendMessage("WroupGO", "Update_StVal1",StVal1);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }


                    try {
                        UnitySendMessage("WroupGO", "Update_StVal2",StVal2);

                    } catch(Exception e){
                        System.out.println("Exception occurred");

                    }


                }




            }
        }, "https://tickets.example/ticket_get_mas.php?nINDEXX="+serial_val);


        // Runs for every theme; the server code is turned into scratch data by Data_Jeux.Grattage.
        this.nfcHelper.volleyStringRequest(new NfcHelper.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String GRATTAGE = Data_Jeux.Grattage(Integer.parseInt(result.trim()));

                try {
                    UnitySendMessage("NFCJavaCom2", "Update_GRATTAGE", GRATTAGE);
                } catch (Exception e) {
                    System.out.println("Exception occurred");

                }

                try {
                    UnitySendMessage("WroupGO", "Update_GRATTAGE", GRATTAGE);

                } catch (Exception e) {
                    System.out.println("Exception occurred");

                }
            }
        }, "https://tickets.example/ticket_get_grattage.php?nINDEXX="+serial_val);


    }


    /**
     * Records the consumed serial first, then writes serial plus one: "41" becomes 42, sent as
     * "42" through RegSerial.
     */
    public void NextSerial() {

        RegSerialGainJeux();

        new_serial_val = Integer.parseInt(serial_val);
        new_serial_val = new_serial_val + 1;
        RegSerial(Integer.toString(new_serial_val),"1");

    }

    /**
     * Delegates to Data_Jeux.Generate_Random_xy with bounds 2 and 1000002.
     */
    public int Random_Val(){

        return Data_Jeux.Generate_Random_xy(2, 1000002);
    }

    /**
     * Creates or fetches the Wroup service and registers it under the group name; after a
     * successful registration this activity becomes its data and connection listener through
     * setGroupListeners.
     */
    public void WroupServerDevice() {


        this.wroupService = WroupService.getInstance(getApplicationContext());

        this.wroupService.registerService("SuperJackpot", new ServiceRegisteredListener() {
            @Override
            public void onSuccessServiceRegistered() {


                Toast.makeText(MainActivity.this, "Lancement du réseau SuperJackpot... Les autres joueurs peuvent se connecter à leur tour un par un  ", Toast.LENGTH_LONG).show();
                setGroupListeners("SuperJackpot", true);
            }

            @Override
            public void onErrorServiceRegistered(WiFiP2PError wiFiP2PError) {


                Toast.makeText(MainActivity.this.getApplicationContext(), "Erreur pendant la création du réseau SuperJackpot", Toast.LENGTH_SHORT).show();
            }
        });
        this.wroupService.setClientConnectedListener(new ClientConnectedListener() {
            @Override
            public void onClientConnected(WroupDevice wroupDevice) {


            }
        });
        this.wroupService.setClientDisconnectedListener(new ClientDisconnectedListener() {
            @Override
            public void onClientDisconnected(WroupDevice wroupDevice) {


            }
        });
    }
    /**
     * Looks for services for 5000 ms; every device found switches the client listeners to this
     * activity, but only a device whose TXT record GROUP_NAME equals the group name is connected
     * to.
     */
    public void WroupClientDevice() {

        this.wroupClient = WroupClient.getInstance(getApplicationContext());

        this.wroupClient.discoverServices(5000L, new ServiceDiscoveredListener() {
            @Override
            public void onNewServiceDeviceDiscovered(WroupServiceDevice wroupServiceDevice) {

                Map<String, String> txtMap = wroupServiceDevice.getTxtRecordMap();
                String discoveredGroupName = txtMap.get("GROUP_NAME");



                setGroupListeners("SuperJackpot", false);

                final String groupName = "SuperJackpot";

                if (groupName.equals(discoveredGroupName)) {

                wroupClient.connectToService(wroupServiceDevice, new ServiceConnectedListener() {
                    @Override
                    public void onServiceConnected(WroupDevice wroupDevice) {

                        Toast.makeText(MainActivity.this, "Connecté au groupe SuperJackpot, le joueur suivant peut se connecter à son tour  ", Toast.LENGTH_LONG).show();


                    }
                });
                }
            }

            @Override
            public void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> list) {


            }

            @Override
            public void onError(WiFiP2PError wiFiP2PError) {

                Toast.makeText(MainActivity.this.getApplicationContext(), "Erreur pendant la recherche de réseau: "+wiFiP2PError, Toast.LENGTH_LONG).show();

            }
        });
        this.wroupClient.setClientConnectedListener(new ClientConnectedListener() {
            @Override
            public void onClientConnected(WroupDevice wroupDevice) {


            }
        });
        this.wroupClient.setClientDisconnectedListener(new ClientDisconnectedListener() {
            @Override
            public void onClientDisconnected(WroupDevice wroupDevice) {


            }
        });
    }

    /**
     * A flag of "1" sends from the service role; any other flag sends from the client role, so
     * that role must already exist.
     */
    public void WroupSendMessage(String message,String flag) {
        boolean service = false;
        if("1".equals(flag)) {
            service = true;
        }
        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(message);
        wrapper.setMessageType(MessageWrapper.MessageType.NORMAL);
        if (service == true) {
            this.wroupService.sendMessageToAllClients(wrapper);
        } else {
            this.wroupClient.sendMessageToAllClients(wrapper);
        }
    }

    /**
     * Wroup may call this off the UI thread, so the Unity call is posted there with the text of
     * the received message.
     */
    @Override
    public void onDataReceived(final MessageWrapper data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                UnitySendMessage("WroupConnect","Update_WroupMessage",data.getMessage());

            }
        });
    }
    @Override
    public void onClientConnected(final WroupDevice client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    @Override
    public void onClientDisconnected(final WroupDevice client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    /**
     * Points the chosen role's data, connect and disconnect callbacks at this activity; groupName
     * does not affect which role is set.
     */
    private void setGroupListeners(String groupName, boolean isWroupService) {

        if (isWroupService) {
            this.wroupService.setDataReceivedListener(this);
            this.wroupService.setClientDisconnectedListener(this);
            this.wroupService.setClientConnectedListener(this);
        } else {
            this.wroupClient.setDataReceivedListener(this);
            this.wroupClient.setClientDisconnectedListener(this);
            this.wroupClient.setClientConnectedListener(this);
        }
    }


    /**
     * Catching Exception also covers a service that was never created, where the call throws
     * NullPointerException.
     */
    public void CleanWroupServer(){

        try {
            this.wroupService.disconnect();
        } catch(Exception e){
            System.out.println("Exception occurred");
        }

    }

    /**
     * Same as CleanWroupServer for the client role.
     */
    public void CleanWroupClient(){

        try {
            this.wroupClient.disconnect();
        } catch(Exception e){
            System.out.println("Exception occurred");
        }


    }

    /**
     * Disconnects, blocks the calling thread for four seconds, then runs a fresh discovery and
     * connection through WroupClientDevice.
     */
    public void ReconnectWroupClient(){

        this.wroupClient.disconnect();
        try {
            TimeUnit.SECONDS.sleep(4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        WroupClientDevice();
    }

    /**
     * Disconnects, blocks the calling thread for four seconds, then registers the service again
     * through WroupServerDevice.
     */
    public void ReconnectWroupServer(){

        this.wroupService.disconnect();
        try {
            TimeUnit.SECONDS.sleep(4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        WroupServerDevice();
    }




}
