package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        Urzadzenie.serwer("POST", "/stand-in/reset", "");
        Urzadzenie.bateria(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Urzadzenie.samsung();
    }

    @Test
    public void pierwszyStartPokazujeSamouczek() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.constraintLayoutHelp).getVisibility());
    }
}
