/*
 * Robolectric tests of the first start and the help menu. On first start the tutorial appears,
 * moves between cards on horizontal swipes and stays hidden once closed. The help item reopens it,
 * and the about dialog opens the vendor page through a chooser. The privacy policy is fetched,
 * stored and shown, and przesun builds the swipes from raw touch events.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

// Jobs 1-3: the start, the tutorial, help and about, the privacy policy.
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void samouczekNaPierwszymStarcieIPrzesuwanieKart() {
        StartActivity a = Urzadzenie.start();
        View samouczek = a.findViewById(R.id.constraintLayoutHelp);
        TextView tytul = a.findViewById(R.id.textView_help_title);
        // On first start the tutorial is visible and opens on the welcome card.
        assertEquals(View.VISIBLE, samouczek.getVisibility());
        assertEquals(a.getString(R.string.help_welcome), tytul.getText().toString());

        // Going from 800 to 100 is a leftward swipe to the next card, and going from 100 back to
        // 800 returns to the welcome card.
        przesun(samouczek, 800, 100);
        Urzadzenie.czekaj(() -> tytul.getText().toString().equals(a.getString(R.string.help_if_help_needed)));
        przesun(samouczek, 100, 800);
        Urzadzenie.czekaj(() -> tytul.getText().toString().equals(a.getString(R.string.help_welcome)));

        a.findViewById(R.id.button_zamknij_help).performClick();
        Urzadzenie.czekaj(() -> samouczek.getVisibility() == View.INVISIBLE);
        // Closing stores SAMOUCZEKCZYTANY as TAK, so a second activity starts with the tutorial
        // hidden.
        assertEquals("TAK", Urzadzenie.prefs().getString("SAMOUCZEKCZYTANY", ""));

        StartActivity ponownie = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.INVISIBLE, ponownie.findViewById(R.id.constraintLayoutHelp).getVisibility());
    }

    @Test
    public void pomocPokazujeSamouczekAOAplikacjiOtwieraStrone() {
        StartActivity a = Urzadzenie.start();
        a.findViewById(R.id.button_zamknij_help).performClick();
        Urzadzenie.czekaj(() -> a.findViewById(R.id.constraintLayoutHelp).getVisibility() == View.INVISIBLE);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Urzadzenie.czekaj(() -> a.findViewById(R.id.constraintLayoutHelp).getVisibility() == View.VISIBLE);

        Intent strona = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://vendor.example"));
        ResolveInfo przegladarka = new ResolveInfo();
        przegladarka.activityInfo = new android.content.pm.ActivityInfo();
        przegladarka.activityInfo.packageName = "org.example.browser";
        przegladarka.activityInfo.name = "Browser";
        // A browser is registered for viewing the vendor page, so the package manager can resolve
        // the intent.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(strona, przegladarka);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        AlertDialog oAplikacji = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(oAplikacji.isShowing());
        // The negative button of the about dialog starts a chooser that wraps a view intent for
        // that page.
        oAplikacji.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Urzadzenie.czekaj(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent wybor = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wybor.getAction());
        Intent wWyborze = wybor.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://vendor.example", wWyborze.getDataString());
    }

    @Test
    public void politykaPrywatnosciPobranaIPokazana() {
        StartActivity a = Urzadzenie.start();
        // The policy is fetched after start and saved under POLITYKAPRYWATNOSCI, so the test waits
        // for the key before reading it.
        Urzadzenie.czekaj(() -> Urzadzenie.prefs().contains("POLITYKAPRYWATNOSCI"));
        assertTrue(Urzadzenie.prefs().getString("POLITYKAPRYWATNOSCI", "").contains("Administratorem danych jest ValnoVia."));

        // The policy button shows the layout with the stored text, and the close button hides it
        // again.
        a.findViewById(R.id.zobacz_pp_Button).performClick();
        Urzadzenie.czekaj(() -> a.findViewById(R.id.constraintLayoutPP).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) a.findViewById(R.id.PPText)).getText().toString().contains("Lokalizację wysyłamy tylko do centrum alarmowego."));
        a.findViewById(R.id.button_zamknij_pp).performClick();
        Urzadzenie.czekaj(() -> a.findViewById(R.id.constraintLayoutPP).getVisibility() == View.INVISIBLE);
    }

    private static void przesun(View v, float odX, float doX) {
        // Sends down, move and up events 20 ms apart at y 500. Going from 800 to 100 covers 700 px
        // in 40 ms, far past the 100 px and 100 px/s limits of OnSwipeTouchListener, and with no
        // vertical change the horizontal branch is taken.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, odX, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (odX + doX) / 2, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, doX, 500, 0));
    }
}
