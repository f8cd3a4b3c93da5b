/*
 * Starts online with no saved profile and puts one account with one town on Phone.server. It then
 * logs in through form 83, which it reaches from the first-start screens. A wrong PIN leaves the
 * player unregistered. The form is then edited in place and sent again, and the test checks that
 * the name, generation, coins and town code come from the server's account.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Logging in on a new phone with the stand-in server running: a wrong PIN is told, the right one brings the avatar and town. */
public class LoginTest {
    @Test
    public void aWrongPinIsToldAndTheRightOneBringsTheAccountsTown() throws Exception {
        Phone.startOnline();
        StandInServer.Person bob = new StandInServer.Person();
        bob.name = "Bob";
        bob.pin = "1234";
        bob.coins = 42;
        // The avatar table is keyed by the server's field names; after login the test checks only
        // gen, as generation 1.
        bob.avatar = new Hashtable();
        bob.avatar.put("gen", 1);
        bob.avatar.put("cig", 6);
        bob.avatar.put("sfg", 315);
        bob.avatar.put("sc", 1);
        bob.avatar.put("gr", "Hi there");
        bob.avatar.put("ta", "");
        bob.counts = new Vector();
        StandInServer.Town oak = new StandInServer.Town();
        oak.name = "Oak";
        oak.code = "OAKOAK";
        // The town is linked to bob in its members, as his current town and in his towns, and it
        // is put in the server's towns under its code.
        oak.members.add(bob);
        bob.town = oak;
        bob.towns.add(oak);
        Phone.server.people.add(bob);
        Phone.server.towns.put(oak.code, oak);

        Phone.hubKey(1003, Phone.LEFT_SOFT);
        Phone.hubKey(42, Phone.LEFT_SOFT);
        Phone.hubKey(80, Phone.DOWN);
        Phone.hubKey(80, Phone.FIRE);
        Phone.hubKey(83, Phone.FIRE);
        // The name goes into the first field, then DOWN moves to the PIN, where 9999 differs from
        // bob's 1234.
        Phone.type("Bob");
        Phone.press(Phone.DOWN);
        Phone.type("9999");
        Phone.press(Phone.DOWN);
        Phone.hubKey(83, Phone.FIRE);
        // Polls every 100 ms, for about five seconds at most, until the hub shows screen 105, then
        // waits 800 ms more before RIGHT_SOFT.
        for (int i = 0; i < 50 && DCTreat.menu.screenId != 105; i++) {
            Phone.sleep(100);
        }
        Phone.sleep(800);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(!DCTreat.player.isRegistered());
        // The form keeps what was typed: the PIN is corrected.
        Phone.hubKey(83, Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        // Four backspaces clear the four digits of 9999 that the PIN field kept before 1234 is
        // typed.
        Phone.type("\b\b\b\b1234");
        Phone.press(Phone.DOWN);
        Phone.hubKey(83, Phone.FIRE);
        // Once the hub has settled, the account's name, coins and town code must be the ones given
        // to bob on the server.
        Phone.settle();
        assertTrue(DCTreat.player.isRegistered());
        assertEquals("Bob", DCTreat.player.name);
        assertEquals(1, DCTreat.player.generation);
        assertEquals(42, DCTreat.player.getTotal());
        assertEquals("OAKOAK", DCTreat.world.code);
    }
}
