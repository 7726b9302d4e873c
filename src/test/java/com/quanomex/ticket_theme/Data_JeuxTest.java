/*
 * Checks the draw decoding on fixed codes and the bounds of the random helper.
 */
package com.quanomex.ticket_theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Data_JeuxTest {

    @Test
    public void slotMachineBonusOnlyWhenTheCodeCarriesOne() {
        assertArrayEquals(new String[]{"773", "4"}, Data_Jeux.MAS(4773, null));
        // 17 has no thousands, so the bonus is null and the reels are padded to "017".
        assertArrayEquals(new String[]{"017", null}, Data_Jeux.MAS(17, null));
    }

    @Test
    public void drawsStayWithinTheirGames() {
        assertArrayEquals(new String[]{"36", "7", "5"}, Data_Jeux.Roulette(4773, null));
        assertArrayEquals(new String[]{"0", "0", "1"}, Data_Jeux.Roulette(37, null));
        assertEquals("000000042", Data_Jeux.Grattage(42));
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 200; i++) {
            int value = Data_Jeux.Generate_Random_xy(2, 3);
            assertTrue(value == 2 || value == 3);
            seen[value - 2] = true;
        }
        // Over 200 draws, both 2 and 3 must appear. The chance that only one of them shows is 2 in
        // 2^200.
        assertTrue(seen[0] && seen[1]);
    }
}
