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
        assertEquals(6, r.avg.getPhase());
        assertNotNull(r.avg.tCanvasDelta.layerMap.get("bg"));
    }
}
