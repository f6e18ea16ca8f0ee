/*
 * Drives the settings screen and the PIN pad through Robolectric activity controllers, checking
 * the preference dialogs, the language choice, PIN entry and when the pad appears. The helpers
 * share state through the controller and settings fields that openSettings fills, so openSettings
 * must run before leaveAndReturn or any lifecycle call on the controller. Stored values are read
 * through prefs(), and every click is followed by idle() so that work posted to the main looper
 * has run before a test asserts. A stored password_block value is what makes the pad appear, both
 * on start and after a return from the background.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import app.token.OtpGenerator;
import app.ui.BaseTokenActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.activities.PadButtonScreenActivity;
import com.drareza.mobiletoken.activities.VuPreferencesActivity;
import com.drareza.vumobiletoken.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings and the app lock PIN, driven through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLockTest {
    ActivityController<VuPreferencesActivity> controller;
    VuPreferencesActivity settings;

    /**
     * The BaseTokenActivity flags are static, so each test resets them to false instead of
     * inheriting whatever the last test's lifecycle calls left in them.
     */
    @Before
    public void resetSharedFlags() {
        BaseTokenActivity.paused = false;
        BaseTokenActivity.hasFocus = false;
        BaseTokenActivity.finishing = false;
    }

    static void idle() {
        // Runs every task already posted to the main looper; clicks and lifecycle calls post work
        // that would otherwise still be pending when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same store that the tests write password_block into
        // and read languageKey from.
        return VuMobileTokenApp.instance.getSharedPreferences("CommonPrefs", 0);
    }

    static VuPreferencesActivity.SettingsFragment fragment(VuPreferencesActivity settings) {
        // The settings fragment sits in the activity's content view; if a different fragment is
        // there, the cast throws ClassCastException.
        return (VuPreferencesActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the row of the settings list that shows the preference with this key. */
    static void clickPreference(VuPreferencesActivity settings, String key) {
        VuPreferencesActivity.SettingsFragment fragment = fragment(settings);
        Preference pref = fragment.findPreference(key);
        RecyclerView list = fragment.getListView();
        // RecyclerView creates row views only during layout, so without this measure and layout
        // getChildCount is zero; only rows that fit in the 2000-pixel height are created, so a
        // preference further down reaches fail.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(android.R.id.title);
            // Rows are matched by title text, so if two preferences share a title the first row is
            // clicked; rows without a title view are skipped.
            if (title != null && title.getText().toString().equals(pref.getTitle().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    static MaterialDialog latestMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was dismissed, and the cast throws if it is not a
        // MaterialDialog, such as the language AlertDialog.
        assertTrue(dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    VuPreferencesActivity openSettings() {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // leaveAndReturn and for the tests' own lifecycle calls.
        controller = Robolectric.buildActivity(VuPreferencesActivity.class).setup();
        idle();
        return settings = controller.get();
    }

    /** The user leaves the app (the window loses focus, the screen stops) and comes back. */
    Intent leaveAndReturn() {
        // The order matters: focus is lost before pause and stop, and regained only after resume,
        // as when the user really switches apps.
        controller.windowFocusChanged(false).pause().stop();
        controller.restart().resume().windowFocusChanged(true);
        idle();
        // getNextStartedActivity removes the intent it returns, so this is the pad intent when a
        // PIN is stored and null when nothing was started.
        return shadowOf(settings).getNextStartedActivity();
    }

    static PadButtonScreenActivity pad(Intent intent) {
        // A null intent throws here; building the pad with this same intent passes its extras,
        // such as screenModeKey, on to the pad.
        assertEquals(PadButtonScreenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PadButtonScreenActivity.class, intent).setup().get();
    }

    static void type(PadButtonScreenActivity pad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each pad key is found by a tag equal to its digit, so a non-digit character finds no
            // view and throws NullPointerException; the looper is idled only after the last digit.
            pad.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
        idle();
    }

    @Test
    public void settingsListsItsEntriesAndShowsTheirDialogs() {
        openSettings();
        assertEquals(settings.getString(R.string.action_settings), settings.getTitle().toString());

        clickPreference(settings, "about_us");
        assertEquals(settings.getString(R.string.about_us_title), latestMaterialDialog().getTitleView().getText().toString());
        clickPreference(settings, "security_tips");
        assertEquals(settings.getString(R.string.security_tips_title), latestMaterialDialog().getTitleView().getText().toString());
        clickPreference(settings, "license_agreement");
        assertEquals(settings.getString(R.string.license_agreement), latestMaterialDialog().getTitleView().getText().toString());

        // the settings menu offers the language list; a choice is kept
        Toolbar bar = settings.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction returns true only if the menu item was found and handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.icon_change_language, 0));
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = languages.getListView();
        // Position 1 is the second row of the language list, which the assertion expects to store
        // es under languageKey.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("es", prefs().getString("languageKey", ""));
    }

    @Test
    public void pinIsStoredOnlyWhenTypedTwiceTheSame() {
        openSettings();
        clickPreference(settings, "password_block");
        // The password_block preference starts the pad instead of showing a dialog; with no PIN
        // stored yet, the pad asks for a new one.
        PadButtonScreenActivity pad = pad(shadowOf(settings).getNextStartedActivity());
        TextView status = pad.findViewById(R.id.pad_text);

        type(pad, "1234");
        assertEquals(pad.getString(R.string.pad_re_enter_pin), status.getText().toString());
        // A mismatching second entry keeps the pad open and stores nothing; entering the first
        // PIN, 1234, again is then accepted.
        type(pad, "1243");
        assertEquals(pad.getString(R.string.pad_incorrect_pin_retry), status.getText().toString());
        assertFalse(prefs().contains("password_block"));
        assertFalse(pad.isFinishing());

        type(pad, "1234");
        assertTrue(pad.isFinishing());
        // The stored value is checked with verifyScrypt rather than compared directly, so it holds
        // a hash of the PIN and not its text.
        assertTrue(OtpGenerator.verifyScrypt("1234", prefs().getString("password_block", "")));
        assertFalse(OtpGenerator.verifyScrypt("1243", prefs().getString("password_block", "")));

        // Pausing and resuming lets the settings screen refresh the preference title, which now
        // offers removal.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.remove_password_block_title),
                fragment(settings).findPreference("password_block").getTitle().toString());
    }

    @Test
    public void storedPinGuardsStartAndEachReturnFromTheBackground() {
        // The hash is stored before the activity opens, so the PIN check runs on the very first
        // start.
        prefs().edit().putString("password_block", OtpGenerator.hashPassword("2468")).commit();
        openSettings();
        // a cold start asks first
        Intent start = shadowOf(settings).getNextStartedActivity();
        // The default of -1 makes a missing screenModeKey extra fail the assertion; 0 is the mode
        // this start check uses.
        assertEquals(0, start.getIntExtra("screenModeKey", -1));
        assertTrue(VuMobileTokenApp.lockScreenShown);
        controller.windowFocusChanged(false).pause().stop(); // covered by the pad

        PadButtonScreenActivity pad = pad(start);
        type(pad, "1357");
        // A wrong PIN shows the passcode_incorrect message in a dialog and leaves the pad open for
        // another try.
        assertEquals(pad.getString(R.string.passcode_incorrect), latestMaterialDialog().getContentView().getText().toString());
        assertFalse(pad.isFinishing());
        type(pad, "2468");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertFalse(VuMobileTokenApp.lockScreenShown);

        // back from the pad no second pad; leaving the app later asks again
        controller.restart().resume().windowFocusChanged(true);
        // Finishing the pad must not make the resumed screen start another one; pad() then asserts
        // that the later return does start one.
        assertNull(shadowOf(settings).getNextStartedActivity());
        pad(leaveAndReturn());
    }

    @Test
    public void backTwiceOnThePadWarnsAndLeavesTheApp() {
        openSettings();
        // The PIN is stored after openSettings, so no pad appears at start and the first pad comes
        // from leaveAndReturn.
        prefs().edit().putString("password_block", OtpGenerator.hashPassword("2468")).commit();
        Intent padIntent = leaveAndReturn();
        PadButtonScreenActivity pad = pad(padIntent);
        Dialog before = ShadowDialog.getLatestDialog();

        pad.onBackPressed();
        // The first back press shows no dialog, so the latest dialog is unchanged; before may be
        // null, which assertEquals accepts.
        assertEquals(before, ShadowDialog.getLatestDialog());
        pad.onBackPressed();
        MaterialDialog warning = latestMaterialDialog();
        assertEquals(pad.getString(R.string.password_block_back_title), warning.getTitleView().getText().toString());
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertTrue(pad.isFinishing());
        Intent result = shadowOf(pad).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        assertTrue(result.getBooleanExtra("clearAllActivities", false));
        assertFalse(VuMobileTokenApp.lockScreenShown);
        // The cancelled result with clearAllActivities is handed back to the settings screen by
        // hand, and the screen must then finish too.
        shadowOf(settings).receiveResult(padIntent, Activity.RESULT_CANCELED, result);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void removingThePinStopsThePad() {
        openSettings();
        prefs().edit().putString("password_block", OtpGenerator.hashPassword("2468")).commit();
        // Pausing and resuming makes the screen read the new PIN so the preference offers removal;
        // the click then removes the PIN at once, with no confirmation step.
        controller.pause().resume();
        clickPreference(settings, "password_block");
        assertFalse(prefs().contains("password_block"));
        assertEquals(settings.getString(R.string.add_password_block),
                fragment(settings).findPreference("password_block").getTitle().toString());
        // With the PIN gone, returning from the background starts nothing.
        assertNull(leaveAndReturn());
    }
}
