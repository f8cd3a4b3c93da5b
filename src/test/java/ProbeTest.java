import org.junit.Test;
public class ProbeTest {
    @Test public void probe() throws Exception {
        GameCanvas c = Phone.start();
        Phone.sleep(1500);
        System.out.println("screen=" + DCTreat.menu.screenId);
        Phone.shot("/tmp/s1.png");
        for (int i = 0; i < 3; i++) { Phone.press(Phone.FIRE); Phone.sleep(1500); System.out.println("screen=" + DCTreat.menu.screenId); Phone.shot("/tmp/s" + (2 + i) + ".png"); }
    }
}
