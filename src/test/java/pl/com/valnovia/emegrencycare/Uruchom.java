/*
 * Launches StartActivity with a battery level set and the Samsung service bound, lets 8 real
 * seconds of looper work run, then prints the visible text of the screen, of any dialog still
 * showing and its buttons, and of the latest toast.
 */
package pl.com.valnovia.emegrencycare;

import android.app.Dialog;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: launches StartActivity on its host (Robolectric) and prints what the screen shows.
// Run by the README's start command only; it is not one of the tests.
@RunWith(RobolectricTestRunner.class)
public class Uruchom {

    @Test
    public void uruchom() throws Exception {
        Urzadzenie.bateria(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Urzadzenie.samsung();
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // czekaj idles the looper 100 ms per round with a 20 ms sleep until the 8 seconds pass,
        // inside its 20-second limit.
        long koniec = System.currentTimeMillis() + 8000;
        Urzadzenie.czekaj(() -> System.currentTimeMillis() > koniec);

        System.out.println("==== Panic Button: " + a.getTitle() + " ====");
        wypisz(a.getWindow().getDecorView(), "");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("---- dialog ----");
            wypisz(d.getWindow().getDecorView(), "");
            if (d instanceof AlertDialog) {
                // The positive and negative buttons are printed again in brackets; getButton
                // returns null for a button the dialog lacks, which is skipped.
                for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    if (((AlertDialog) d).getButton(b) != null) wypisz(((AlertDialog) d).getButton(b), "");
                }
            }
        }
        if (Urzadzenie.toast() != null) System.out.println("---- toast: " + Urzadzenie.toast());
    }

    /**
     * Depth-first walk: a hidden or fully transparent view is skipped together with all its
     * children; non-empty text views print their text, buttons in brackets, and the indent is
     * passed down unchanged.
     */
    private static void wypisz(View v, String wciecie) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(wciecie + (v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wypisz(((ViewGroup) v).getChildAt(i), wciecie);
        }
    }
}
