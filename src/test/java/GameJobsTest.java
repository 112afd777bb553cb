import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * One test a job, through the game as GameMidlet starts it in MicroEmulator.
 */
public class GameJobsTest {

    @Test
    public void startsFromTheSplashToTheLanguageMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.state());
        phone.waitForState(1);
    }
}
