/*
 * Turns a draw code from the server into the text values each game shows, using only integer
 * division and remainder, and gives random integers in a closed range from one shared Random.
 */
package com.quanomex.ticket_theme;

import android.content.Context;

import java.util.Random;

/*
 * Le serveur donne pour chaque numéro de série un code de tirage ; le tirage se lit dans ses chiffres décimaux,
 * des unités vers la gauche, si bien qu'un même code donne toujours le même tirage :
 *  - MAS (NOEL)      : les 3 derniers chiffres sont les 3 rouleaux (symboles 0 à 9), le reste du code est le bonus (aucun si 0).
 *  - Stickers (ANNI) : les 2 derniers chiffres sont le sticker gagnant.
 *  - Roulette (VACA) : les 2 derniers chiffres modulo 37 sont le numéro, le chiffre des centaines est le secteur,
 *                      celui des milliers plus 1 est le multiplicateur.
 *  - StVal (STVAL)   : les 2 derniers chiffres sont la valeur 1, le reste du code la valeur 2.
 *  - Grattage        : les 9 derniers chiffres (complétés par des 0 à gauche) sont les 9 symboles de la carte.
 */
public class Data_Jeux {

    private static final Random random = new Random();

    public static String[] MAS(int code, Context context) {
        // Code 4773 gives reels "773" and bonus "4". Code 17 gives "017" and a null bonus, because
        // the zero-padded format always yields at least three digits.
        String reels = String.format("%03d", code % 1000);
        String bonus = code / 1000 == 0 ? null : Integer.toString(code / 1000);
        return new String[]{reels, bonus};
    }

    public static String[] Stickers(int code, Context context) {
        return new String[]{Integer.toString(code % 100)};
    }

    public static String[] Roulette(int code, Context context) {
        // For 4773: 73 % 37 = 36, 47 % 10 = 7 and 4 % 10 + 1 = 5, so the multiplier always runs
        // from 1 to 10.
        return new String[]{Integer.toString(code % 100 % 37), Integer.toString(code / 100 % 10), Integer.toString(code / 1000 % 10 + 1)};
    }

    public static String[] StVal(int code, Context context) {
        // Code 2508 gives "8" and "25"; value 2 keeps every digit above the last two.
        return new String[]{Integer.toString(code % 100), Integer.toString(code / 100)};
    }

    public static String Grattage(int code) {
        return String.format("%09d", code % 1000000000);
    }

    // Entier aléatoire de x à y inclus
    public static int Generate_Random_xy(int x, int y) {
        // nextInt needs a positive bound, so y below x throws IllegalArgumentException. With x = 2
        // and y = 3 the bound is 2, giving 2 or 3.
        return x + random.nextInt(y - x + 1);
    }
}
