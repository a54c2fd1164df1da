/*
 * Robolectric tests that the app boots to the title menu with a "bg" layer, and that Start plays
 * the scenario through its first message and a choice to the branch's message.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void initialScriptLeadsToTitleMenu() {
        AppRunner r = AppRunner.startToTitle();
        assertEquals(TStatus.PTitleTick, r.avg.getPhase());
        assertNotNull(r.avg.tCanvasDelta.layerMap.get("bg"));
    }

    @Test
    public void startPlaysTheScenarioAndItsBranchStandsAlone() {
        AppRunner r = AppRunner.startToTitle();
        // Taps the title item whose top is at y 227, so the tap lands at y 255.
        r.tapTitleItem(227);                      // Start
        // Waits on real time because the message window types on the real clock.
        r.waitUntil(() -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish, 20000);
        r.tap(640, 360);
        r.runUntil(() -> r.avg.getPhase() == TStatus.PSelectTick, 5000);
        // A tap at y 200 must land on the "Go on" choice for the final message to match.
        r.tap(640, 200);                          // "Go on"
        r.waitUntil(() -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish, 20000);
        assertEquals("You chose to go on.", r.avg.tMessageGamma.getTMF(-1).getPlainText());
    }
}
