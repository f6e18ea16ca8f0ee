package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.token.OtpGenerator;
import app.token.RequestManager;
import app.token.ResultCallback;
import app.token.TimeCallback;

import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Operation;
import com.drareza.mobiletoken.utilities.ServerSyncHelper;
import com.drareza.vumobiletoken.R;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import listener.TransactionsListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import time.ServerTime;
import tokenserver.TokenServer;

/** The network layer against the stand-in token server, started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private static final String SCRIPT = "/vuserver/public/s.php";

    private TokenServer server;
    private String url;
    private String dateUrl;
    private Activity activity;

    static final class Answer implements ResultCallback {
        Serializable value;
        String error;
        boolean done;

        @Override public void onSuccess(Serializable value) { this.value = value; done = true; }

        @Override public void onError(String error) { this.error = error; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        server = new TokenServer(0);
        server.start();
        url = server.getUrl();
        dateUrl = System.setProperty("google.date.url", url);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        if (dateUrl == null) System.clearProperty("google.date.url"); else System.setProperty("google.date.url", dateUrl);
    }

    private JSONObject admin(String request) throws Exception {
        try (InputStream in = new URL(url + "/_test/" + request).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Volley answers on the main looper; its network threads are real, so idle until done. */
    private static void await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!answer.done) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Redeems the coupon as AddTokenActivity does for its kind; returns the answer. */
    private Answer redeem(String kind, String coupon) throws Exception {
        Answer answer = new Answer();
        switch (kind) {
            case "totp": TokenRequests.requestTotp(activity, url, coupon, "", answer); break;
            case "hotp": TokenRequests.requestHotp(activity, url, coupon, answer); break;
            default: TokenRequests.requestSync(activity, url, coupon, answer); break;
        }
        await(answer);
        return answer;
    }

    @Test
    public void couponsOfEachKindGiveASeedTheirPinOpens() throws Exception {
        JSONObject totp = admin("coupon?kind=totp&pin=4821");
        String seed = (String) redeem("totp", totp.getString("coupon")).value;
        assertArrayEquals(new String[]{totp.getString("seed")}, OtpGenerator.parseSeed(seed, "4821"));

        JSONObject hotp = admin("coupon?kind=hotp&pin=1357&counter=5");
        seed = (String) redeem("hotp", hotp.getString("coupon")).value;
        assertArrayEquals(new String[]{hotp.getString("seed"), "5"}, OtpGenerator.parseSeed(seed, "1357"));

        JSONObject sync = admin("coupon?kind=sync&pin=2468");
        seed = (String) redeem("sync", sync.getString("coupon")).value;
        assertTrue(seed.endsWith(",\"userID:" + sync.getString("userId")));
        assertArrayEquals(new String[]{sync.getString("seed"), sync.getString("sn"), sync.getString("syncUser")},
                OtpGenerator.parseSeed(seed.substring(0, seed.indexOf(",\"userID")), "2468"));
    }

    @Test
    public void unknownCouponGivesCouponIncorrect() throws Exception {
        Answer answer = redeem("totp", "NOSUCHCOUPON");
        assertNull(answer.error);
        assertEquals(activity.getString(R.string.coupon_incorrect), answer.value);
    }

    @Test
    public void timeSyncStoresEachServersOffset() throws Exception {
        admin("skew?ms=120000");
        StorageManager.addSyncDomain(url);
        ServerSyncHelper.callServerSyncAll(activity, null);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.sync_time_toast_ok), ShadowToast.getTextOfLatestToast());
        ServerTime clock = ServerTime.getTotpClock(activity);
        long offset = clock.nowMillis(url) - System.currentTimeMillis();
        assertTrue("offset " + offset, Math.abs(offset - 120000) <= 2000); // whole seconds, truncated
        assertTrue(Math.abs(clock.nowMillis("https://www.google.com") - System.currentTimeMillis()) <= 2000);
    }

    @Test
    public void pendingTransactionsComeBackAsRows() throws Exception {
        JSONObject sync = admin("coupon?kind=sync&pin=1111");
        JSONObject first = admin("transaction?syncUser=" + sync.getString("syncUser") + "&description=Pay1").getJSONObject("tx");
        admin("transaction?userId=" + sync.getString("userId") + "&description=Pay2");

        Answer answer = new Answer();
        RequestManager.sendFromActivity(url, SCRIPT, "get_transactions=" + sync.getString("syncUser") + "&callback=AndroidCallback",
                activity, new TransactionsListener(sync.getString("seed"), answer, 7), new TimeCallback(answer, 6));
        await(answer);
        ArrayList<Operation> rows = (ArrayList<Operation>) answer.value;
        assertEquals(2, rows.size());
        assertEquals(first.getInt("id"), rows.get(0).getTokenSyncTransactionId());
        assertEquals(first.getLong("challenge"), rows.get(0).getChallenge());
        assertEquals("Pay1", rows.get(0).getDescription());
        assertEquals("Pay2", rows.get(1).getDescription());

        // a user the server does not know: its plain answer becomes one error row
        answer = new Answer();
        RequestManager.sendFromActivity(url, SCRIPT, "get_transactions=nobody&callback=AndroidCallback",
                activity, new TransactionsListener("x", answer, 7), new TimeCallback(answer, 6));
        await(answer);
        rows = (ArrayList<Operation>) answer.value;
        assertEquals(1, rows.size());
        assertEquals("error", rows.get(0).getTitle());
        assertEquals("unknown user", rows.get(0).getDescription());
    }

    @Test
    public void validationAcceptsTheRightCodeOnlyAndPushTokenRegisters() throws Exception {
        JSONObject sync = admin("coupon?kind=sync&pin=1111");
        String user = sync.getString("syncUser");
        JSONObject tx = admin("transaction?syncUser=" + user).getJSONObject("tx");
        String code = OtpGenerator.generateTotp(sync.getString("seed").getBytes(), tx.getLong("challenge"), 6);
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        String query = "validate_transactions=" + user + "&id=" + tx.getInt("id") + "&otp=%s&status=1&callback=AndroidCallback";

        Answer refused = new Answer();
        RequestManager.sendFromActivity(url, SCRIPT, String.format(query, wrong), activity, new TimeCallback(refused, 10), new TimeCallback(refused, 11));
        await(refused);
        assertEquals("Status Code: 403", refused.error);

        Answer accepted = new Answer();
        RequestManager.sendToUrl(url, String.format(query, code), activity.getLocalClassName(), new TimeCallback(accepted, 10), new TimeCallback(accepted, 11));
        await(accepted);
        assertNull(accepted.error);
        JSONObject state = admin("state");
        assertEquals("approved", state.getJSONArray("transactions").getJSONObject(0).getString("state"));

        Answer push = new Answer();
        ApiClient.sendPushToken(activity, url, "tok+en:1", sync.getString("userId"), "com.drareza.vumobiletoken", push);
        await(push);
        assertEquals("OK", push.value);
        assertEquals("tok+en:1", admin("state").getJSONArray("coupons").getJSONObject(0).getString("pushToken"));
    }
}
