/*
 * Drives MainActivity through UnityHost one command line at a time. Each test checks what reaches
 * Unity, which toasts appear and which rows the ticket server ends up holding. Tests tap tickets
 * by their constants, then call the activity's public methods by name. Most checks only ask that
 * given lines are in the output, so order and extra lines are not checked.
 */
package com.quanomex.ticket_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

// Each job through MainActivity as UnityHost (the start) joins it, against the ticket server replacement's seed data
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Whole tap lines, each holding the tag UID and the Base64 text written on the ticket. The
     * UID's last byte tells the four tickets apart, and the server's rows for each ticket are
     * keyed by the same UID.
     */
    static final String NOEL = "tap 04A1B2C3D4E580 WImecXWYQylYk4dkrO/3V9ER4dfk+o6GwsZtCsgJfI8=";
    static final String ANNI = "tap 04A1B2C3D4E581 ntsd5AbBIrcCzeQ3+oLkBhC9fo8skCzEAqzCBU0Fpis=";
    static final String VACA = "tap 04A1B2C3D4E582 CnWNmsflreR1aOlkET9Ph7Xs3hpWRuLHW9b9cCG/8cg=";
    static final String STVAL = "tap 04A1B2C3D4E583 u9nCs2YpaDMcjfiU1/F+fgGgwhKeu1BrLmXd1IkU9iY=";
    /**
     * UUID of the beacon the BLE tests advertise, which the seed data ties to a shop.
     */
    static final String SHOP_BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /**
     * JUnit makes a new instance for each test, so each test has its own host, and start gives it
     * a new server.
     */
    private final UnityHost host = new UnityHost();

    @After
    public void stopServer() {
        host.server.stop();
    }

    private List<String> run(String... lines) throws Exception {
        List<String> out = null;
        for (String line : lines) {
            // Only the output of the last line is returned; earlier lines run only for their
            // effects.
            out = host.run(line);
        }
        return out;
    }

    private Map<String, String> row(String key) {
        return host.server.rows.get(key);
    }

    private static void assertHas(List<String> out, String... expected) {
        for (String line : expected) {
            // Checks containment only: order and any other lines are not checked.
            assertTrue(line + " in " + out, out.contains(line));
        }
    }

    @Test
    public void startTellsWhatThePhoneHas() throws Exception {
        List<String> out = host.start(true);
        assertHas(out, "toast Smartphone compatible NFC, merci de bien vérifier que cette fonction est activée avant de jouer.",
                "toast Bluetooth activé, vous pouvez jouer en point de vente !");
        // With NFC present, asking about incompatibility sends Unity nothing.
        assertTrue(run("isIncompatibleNFC").isEmpty());
    }

    @Test
    public void startWithoutNfcTellsUnity() throws Exception {
        assertTrue(host.start(false).get(0).startsWith("toast Smartphone incompatible NFC"));
        // Without NFC, the first start line is the incompatibility toast, and the query answers
        // with exactly one Unity call.
        assertEquals(List.of("unity NFCIncompatible IncompatibleNFC true"), run("isIncompatibleNFC"));
    }

    @Test
    public void tappedTicketShowsItsState() throws Exception {
        host.start(true);
        assertHas(run(NOEL), "unity NFCJavaCom Update_NUID 04A1B2C3D4E580", "unity NFCJavaCom Update_TICKET NOEL",
                "unity NFCJavaCom Update_Message Joyeux Noël !", "unity NFCJavaCom Update_AD 20",
                "unity NFCJavaCom Update_Used 0", "unity NFCJavaCom Update_Alea 482913",
                "toast Ticket SuperJackpot authentique trouvé, merci de patienter pendant le chargement !");
    }

    @Test
    public void tagsThatAreNotAuthenticTickets() throws Exception {
        host.start(true);
        // A tag with no NDEF text gives only the not-found toast, with no Unity call.
        assertEquals(List.of("toast Ticket SuperJackpot introuvable."), run("tap 04AABBCCDDEEFF"));
        // text that does not decrypt, first and after a ticket: the tag's data still come, with no ticket's alea
        assertHas(run("tap 04AABBCCDDEEFF bm90IGEgY2lwaGVydGV4dA=="), "unity NFCJavaCom Update_NUID 04AABBCCDDEEFF");
        run(NOEL, "tap 04AABBCCDDEEFF bm90IGEgY2lwaGVydGV4dA==");
        assertEquals("", host.activity.Alea);
        // a ticket's cipher text copied onto another tag: its data still comes, but it is not authentic
        List<String> out = run("tap 04AABBCCDDEEFF WImecXWYQylYk4dkrO/3V9ER4dfk+o6GwsZtCsgJfI8=");
        assertHas(out, "unity NFCJavaCom Update_NUID 04AABBCCDDEEFF");
        assertFalse(out.stream().anyMatch(line -> line.contains("authentique")));
    }

    @Test
    public void messageIsLeftFlaggedAndClearedOnReading() throws Exception {
        host.start(true);
        run(NOEL, "RegMes \"Bon courage\" 04A1B2C3D4E580");
        // The quoted message arrives as one argument and is stored whole in the ticket's row.
        assertEquals("Bon courage", row("04A1B2C3D4E580").get("message"));
        assertHas(run("Controle_Lecture_NewMes"), "unity NFCJavaCom2 Update_NewMes 1");
        assertHas(run("Lecture_Message_Simple"), "unity LectureMessageJava Update_Message Bon courage");
        // Reading the message resets the new_mess flag that Controle_Lecture_NewMes reported as 1.
        assertEquals("0", row("04A1B2C3D4E580").get("new_mess"));
    }

    @Test
    public void creditAndTicketStateAreStoredAndRead() throws Exception {
        host.start(true);
        // The date holds spaces, so it is quoted to stay one argument.
        run(NOEL, "RegAD 42 04A1B2C3D4E580 \"15 déc. 2026\"", "RegPG 3 04A1B2C3D4E580", "RegUsed 1 04A1B2C3D4E580", "RegAlea 777 04A1B2C3D4E580");
        assertEquals(Map.of("ad", "42", "date", "15 déc. 2026", "PG", "3", "used", "1", "alea", "777"),
                Map.of("ad", row("04A1B2C3D4E580").get("ad"), "date", row("04A1B2C3D4E580").get("date"), "PG", row("04A1B2C3D4E580").get("PG"),
                        "used", row("04A1B2C3D4E580").get("used"), "alea", row("04A1B2C3D4E580").get("alea")));
        assertHas(run("Controle_Lecture_AD"), "unity NFCJavaCom2 Update2_AD 42");
        // assertEquals here, unlike assertHas, requires the PIN line to be the only output.
        assertEquals(List.of("unity ControlePIN Verif_PIN 4821"), run("Controle_Lecture_PIN"));
    }

    @Test
    public void orderIsKept() throws Exception {
        host.start(true);
        assertHas(run("RegOrder a b c d e f g h i j k \"fin de commande\""),
                "toast Commande enregistrée avec succès, vous recevrez votre commande très prochainement");
        // Eleven bare words plus one quoted phrase make twelve values. NfcHelper stores them as
        // nVALUE1 to nVALUE12, with the phrase last.
        assertEquals(12, host.server.orders.get(0).size());
        assertEquals("fin de commande", host.server.orders.get(0).get("nVALUE12"));
    }

    @Test
    public void paymentRequestIsKept() throws Exception {
        host.start(true);
        run("RegPaiement 04A1B2C3D4E580 150 Jean Dupont jean@example.org 2026");
        // The fifth argument is the one stored in nVALUE5 of the payment request.
        assertEquals("jean@example.org", host.server.gains.get(0).get("nVALUE5"));
    }

    @Test
    public void paidGameDebitsGrowsJackpotAndDraws() throws Exception {
        host.start(true);
        List<String> out = run(NOEL, "Flash_Suivi_Cagnotte", "Controle_Lecture_PG_Pour_Jeu");
        // Credit goes from 20, shown on the NOEL tap, to 15 after the 5-euro debit. Reels 773 with
        // bonus 4 are what Data_Jeux.MAS makes of code 4773.
        assertHas(out, "unity NFCJavaCom2 Update2_AD 15", "unity NFCJavaCom2 Update_NextSerial 1002",
                "unity NFCJavaCom2 Update_MAS 773", "unity NFCJavaCom2 Update_MAS_BONUS 4", "unity NFCJavaCom2 Update_GRATTAGE 123456789",
                "toast Votre compte sera débité de 5 euros pour cette partie.");
        assertEquals("15", row("04A1B2C3D4E580").get("ad"));
        assertEquals("1", row("04A1B2C3D4E580").get("used"));
        assertEquals("152.60666", row("1").get("cagnotte"));
        assertEquals("1002", row("1").get("serial"));
        // The played serial keeps the ticket as UID and alea joined by a dash, the same text
        // Decrypt_NDEF gives for NOEL.
        assertEquals("04A1B2C3D4E580-482913", row("1001").get("used_gain_serials"));
    }

    @Test
    public void freeGameRechargeAndPlayedSerial() throws Exception {
        host.start(true);
        // free game: the credit stays, a free game is used
        List<String> out = run(ANNI, "Controle_Lecture_PG_Pour_Jeu");
        assertHas(out, "toast Vous disposez de parties gratuites, votre compte ne sera pas débité", "unity NFCJavaCom2 Update_Symbole_Stickers 73");
        assertEquals(List.of("1", "3"), List.of(row("04A1B2C3D4E581").get("PG"), row("04A1B2C3D4E581").get("ad")));
        // below 5 and no free game: recharge, nothing played
        out = run(STVAL, "Controle_Lecture_PG_Pour_Jeu");
        assertHas(out, "unity NFCJavaCom2 Reload 0", "toast Crédit insuffisant pour lancer une partie, merci de recharger");
        // Credit 4 is below the 5 a game costs, so it stays, and the next serial stays 1002.
        assertEquals(List.of("4", "1002"), List.of(row("04A1B2C3D4E583").get("ad"), row("1").get("serial")));
        // a serial already played: no draw, the serial stays
        row("1002").put("used_gain_serials", "04A1B2C3D4E580-482913");
        out = run(VACA, "Controle_Lecture_PG_Pour_Jeu");
        // The toast text has two spaces before the serial it refused.
        assertHas(out, "toast Erreur de communication dans la base de données  1002");
        assertFalse(out.stream().anyMatch(line -> line.contains("Update_Symbole")));
        assertEquals("1002", row("1").get("serial"));
    }

    @Test
    public void eachThemeDrawsItsGame() throws Exception {
        host.start(true);
        // 36, 7 and 5 are Data_Jeux.Roulette of code 4773, the same code that gave NOEL its reels
        // in paidGameDebitsGrowsJackpotAndDraws.
        assertHas(run(VACA, "Controle_Lecture_PG_Pour_Jeu"), "unity NFCJavaCom2 Update_Symbole_Gagnant 36",
                "unity NFCJavaCom2 Update_Symbole_Roulette 7", "unity NFCJavaCom2 Update_Symbole_Multiplie 5");
        // STVAL starts with 4, below a game's price, so its credit is raised first so the game can
        // be played.
        row("04A1B2C3D4E583").put("ad", "10");
        // Data_Jeux.StVal splits code 2508 into 2508 % 100 = 8 and 2508 / 100 = 25.
        assertHas(run(STVAL, "Controle_Lecture_PG_Pour_Jeu"), "unity NFCJavaCom2 Update_StVal1 8", "unity NFCJavaCom2 Update_StVal2 25");
    }

    @Test
    public void winningTicketTakesTheJackpot() throws Exception {
        host.start(true);
        assertHas(run(VACA, "Flash_Suivi_Cagnotte"), "unity NFCJavaCom2 Update_Cagnotte 153");
        assertHas(run("SuperCagnotte_Used"), "unity NFCJavaCom2 Update2_AD 153",
                "toast Bravo, votre ticket est gagnant, vous remportez le montant de la super cagnotte !");
        // The winner's credit becomes the jackpot, the jackpot drops to 0.0, and SC_used takes a
        // new Base64 text.
        assertEquals(List.of("153", "0.0", "5sTxoKDhpD+b9S5Pn2ooYg=="),
                List.of(row("04A1B2C3D4E582").get("ad"), row("1").get("cagnotte"), row("1").get("SC_used")));
        // the reset state no longer reads as NONUSED: not paid twice
        assertTrue(run("SuperCagnotte_Used").isEmpty());
    }

    @Test
    public void jackpotRefusedToOthersAndOnceWon() throws Exception {
        host.start(true);
        String lost = "toast Désolé, votre ticket n'est pas gagnant pour le jeu de la super cagnotte !";
        // NOEL reads the jackpot state and tries for it, but it is not the winning ticket.
        assertHas(run(NOEL, "Flash_Suivi_Cagnotte", "SuperCagnotte_Used"), lost);
        // the server's alea no longer leads to this ticket
        row("04A1B2C3D4E582").put("alea", "1");
        assertHas(run(VACA, "SuperCagnotte_Used"), lost);
        row("1").put("SC_used", "0anSgFYMg62seRazTSwuHQ==");
        // With SC_used set to this other text, the jackpot counts as already taken, and the toast
        // is the only output.
        assertEquals(List.of("toast La cagnotte a déjà été remportée par quelqu'un !"), run("SuperCagnotte_Used"));
        // VACA's credit stays 12 through every refusal.
        assertEquals("12", row("04A1B2C3D4E582").get("ad"));
    }

    @Test
    public void bleScanReportsBeaconAndShop() throws Exception {
        host.start(true);
        // A scan that hears no advert reports No Beacon.
        assertHas(run("startBLEScan"), "unity BLEJavaCom Update_BTUUID No Beacon");
        run("StopBLEScan");
        // Stopping removes the scan callback, so later adverts reach nothing.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // After the stop, twelve seconds pass without any report.
        assertTrue(run("wait 12").isEmpty());
        run("startBLEScan", "wait 6", "beacon " + SHOP_BEACON + " 1 2");
        // The beacon is heard six seconds into a scan and reported once six more seconds pass, and
        // nothing follows it.
        assertEquals(List.of("unity BLEJavaCom Update_BTUUID " + SHOP_BEACON), run("wait 6"));
        assertTrue(run("wait 12").isEmpty());
        // BLEReturn names the shop that the seed data ties to this UUID.
        assertEquals(List.of("unity NFCJavaCom Update_BTNAME Tabac du Port"), run("BLEReturn " + SHOP_BEACON));
    }

    @Test
    public void shopInPromotionIsRecognisedByItsBeacon() throws Exception {
        host.start(true);
        // Promotion 13's shop line lists the name, beacon UUID, code PORT13 and OUI.
        assertHas(run("BLEPDV1 13"), "unity BLEJavaCom Update_PDV1 Tabac du Port," + SHOP_BEACON + ",PORT13,OUI");
        run("BLEPDV2 75", "startBLEScan", "beacon " + SHOP_BEACON + " 1 2", "wait 6");
        // _a checks the shop from BLEPDV1, whose beacon was just heard, so its code PORT13 is
        // given. _b finds no shop nearby and gives 0.
        assertHas(run("Controle_BLEUUID _a"), "unity BLEJavaCom Update_Code PORT13");
        assertHas(run("Controle_BLEUUID _b"), "unity BLEJavaCom Update_Code 0",
                "toast Point de vente en cours de promotion non détecté à proximité !");
    }

    @Test
    public void switchAndPromotionsComeFromTheServer() throws Exception {
        host.start(true);
        // With the seed's switch row the answer is NoSwitch true; setting the row to false turns
        // it into Switch false.
        assertEquals(List.of("unity Switch NoSwitch true"), run("Controle_Switcher"));
        row("switch").put("switch", "false");
        assertEquals(List.of("unity Switch Switch false"), run("Controle_Switcher"));
        assertEquals(List.of("unity BLEJavaCom Update_Code RECHARGE10"), run("PromotionsRecharge"));
        assertEquals(List.of("unity PromoTickets Update_PromoTickets TICKETS5"), run("PromotionsTickets"));
    }

    @Test
    public void playersTalkOverTheirGroup() throws Exception {
        host.start(true);
        // a phone that only joins: no group yet
        assertTrue(run("WroupClientDevice").isEmpty());
        run("WroupServerDevice");
        // The server phone's group exists now, so the client's reconnect joins it.
        assertHas(run("ReconnectWroupClient"), "toast Connecté au groupe SuperJackpot, le joueur suivant peut se connecter à son tour  ");
        // The message comes back to Unity whether the last argument is 1 or 0.
        assertEquals(List.of("unity WroupConnect Update_WroupMessage à vous"), run("WroupSendMessage \"à vous\" 1"));
        assertEquals(List.of("unity WroupConnect Update_WroupMessage merci"), run("WroupSendMessage merci 0"));
        run("CleanWroupClient");
        // After the client leaves, its message reaches no one.
        assertTrue(run("WroupSendMessage perdu 0").isEmpty());
        run("CleanWroupServer", "ReconnectWroupServer");
        // A server group rebuilt with no client delivers nothing either.
        assertTrue(run("WroupSendMessage seul 1").isEmpty());
        run("CleanWroupServer");
    }

    @Test
    public void ticketDecryptsAgainAndRandomValue() throws Exception {
        host.start(true);
        run(NOEL);
        // Clearing the field shows that Decrypt_NDEF fills it again from the last tap instead of
        // keeping an old value.
        host.activity.NDEFmesDecrypt = "";
        run("Decrypt_NDEF");
        assertEquals("04A1B2C3D4E580-482913", host.activity.NDEFmesDecrypt);
        // UnityHost.call puts a method's return value first as "return <value>", and this line
        // parses it back.
        int random = Integer.parseInt(run("Random_Val").get(0).substring("return ".length()));
        assertTrue(random >= 2 && random <= 1000002);
    }
}
