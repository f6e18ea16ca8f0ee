/*
 * Runs as one JUnit test so Robolectric can host the whole app and print what its first screen
 * shows. Before any activity exists it starts TokenServer, points google.date.url at it, registers
 * ContextProvider and optionally stores the demo accounts, then builds whichever activity the
 * launch intent names. After letting the main looper run 300 ms of simulated time it walks the
 * rows of main_holder and prints each name with its code and remaining time, plus any activity the
 * screen started at once. The server is stopped at the end.
 */
package launcher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.vumobiletoken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.account.ui.AccountItemView;
import tokenserver.TokenServer;

/**
 * The start command (README): starts the stand-in token server, launches the app in Robolectric
 * (VuMobileTokenApp, ContextProvider, then the launcher activity) and prints its main screen.
 * Two demo otpauth accounts are stored first unless -Dstart.empty=true.
 * Not part of the test run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The tokenserver.port system property fixes the port when set; otherwise 0 is passed and
        // the printed URL shows the port in use.
        TokenServer server = new TokenServer(Integer.getInteger("tokenserver.port", 0));
        server.start();
        System.setProperty("google.date.url", server.getUrl());
        System.out.println("token server stand-in at " + server.getUrl());
        Context app = VuMobileTokenApp.getContext();
        Robolectric.setupContentProvider(ContextProvider.class);
        // Boolean.getBoolean reads the system property start.empty; only the value true, in any
        // letter case, skips the demo accounts.
        if (!Boolean.getBoolean("start.empty")) {
            ArrayList<Account> demo = new ArrayList<>();
            demo.add(demo(1, "Demo:alice@example.com", AccountType.TOTP));
            demo.add(demo(2, "Demo:bob (counter)", AccountType.HOTP));
            StorageManager.saveAccounts(demo);
            // The HOTP account, id 2, has its counter stored as 0 before launch.
            StorageManager.saveCounter(2, 0);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the launch intent, so the launcher activity is never
        // named here.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Simulated time lets posted work run so codes and progress bars are filled in before they
        // are read.
        shadowOf(getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        ViewGroup rows = main.findViewById(R.id.main_holder);
        System.out.println("== " + main.getTitle() + ": " + rows.getChildCount() + " account(s)");
        for (int i = 0; i < rows.getChildCount(); i++) {
            AccountItemView row = (AccountItemView) rows.getChildAt(i);
            // An empty token view prints "(tap to show)"; otherwise progress is divided by 1000
            // with integer division, e.g. 12500 prints 12 s left.
            String code = row.tokenView.getText().toString();
            System.out.println(row.nameView.getText() + "  " + (code.isEmpty() ? "(tap to show)"
                    : code + "  " + row.progressBar.progress / 1000 + " s left"));
        }
        // null when the main screen started nothing during setup.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            System.out.println("opened " + next.getComponent().getShortClassName());
        }
        server.stop();
    }

    /**
     * Both demo accounts share one fixed seed, six digits, a period of 30000 and no passcode; only
     * id, name and type differ.
     */
    static Account demo(long id, String name, AccountType type) {
        Account account = new Account();
        account.setId(id);
        account.setName(name);
        account.setType(type);
        account.setSeed("JBSWY3DPEHPK3PXP");
        account.setDigits(6);
        account.setPeriod(30000L);
        account.setPasscode(Constants.NO_PASSCODE);
        return account;
    }
}
