package com.drareza.mobiletoken.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.SharedConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.token.OtpGenerator;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void accountsAreKeptInTheFilesDirectory() throws Exception {
        Context context = VuMobileTokenApp.getContext();
        assertTrue(StorageManager.readAccounts().isEmpty());

        Account account = new Account();
        account.setId(StorageManager.nextId());
        account.setName("SYNC 1");
        account.setType(AccountType.SYNC);
        account.setUserId("user42");
        account.setSeed("cipher");
        account.setVuAccount(true);
        account.setPeriod(40000L);
        account.setDigits(6);
        ArrayList<Account> accounts = new ArrayList<>();
        accounts.add(account);
        StorageManager.saveAccounts(accounts);

        assertTrue(new File(context.getFilesDir(), "a").length() > 0);
        Account read = StorageManager.readAccounts().get(0);
        assertEquals(1, read.getId());
        assertEquals("cipher", read.getSeed());
        assertEquals(40000L, read.getPeriod());
        assertEquals("SYNC 1", StorageManager.getSyncAccountByUserId("user42").getName());
        assertEquals(2, StorageManager.nextId());

        StorageManager.addSyncDomain("https://a.test");
        StorageManager.addSyncDomain("https://a.test");
        StorageManager.addSyncDomain("https://b.test");
        StorageManager.removeSyncDomain("https://a.test");
        assertEquals(Arrays.asList("https://b.test"), StorageManager.readDomains());
    }

    @Test
    public void hotpCounterOnlyGoesForward() throws Exception {
        assertEquals(-1, StorageManager.getCounter(5));
        StorageManager.saveCounter(5, 0);
        assertEquals(0, StorageManager.getCounter(5));
        assertEquals(0, StorageManager.getCounter(5));

        // an otpauth HOTP account advances and stores its counter on every code: 1, 2
        Account account = new Account();
        account.setId(5);
        account.setType(AccountType.HOTP);
        account.setSeed("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        account.setDigits(6);
        assertEquals("287082", OtpGenerator.INSTANCE.mac.generateOtp(account));
        assertEquals("359152", OtpGenerator.INSTANCE.mac.generateOtp(account));
        assertEquals(2, StorageManager.getCounter(5));
        assertTrue(new File(VuMobileTokenApp.getContext().getFilesDir(), "c").length() > 0);

        // an id without an entry gets no counter, and so no code
        assertEquals(-1, StorageManager.nextCounter(6));
    }

    @Test
    public void chosenLanguageIsAppliedAndKept() {
        Context context = VuMobileTokenApp.getContext();
        SharedConstants.setLocale(context, "es");
        assertEquals("es", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(1, SharedConstants.getIdxLocale());

        // on the next start the kept language is applied again
        context.getSharedPreferences("CommonPrefs", 0).edit().putString("languageKey", "pt").commit();
        SharedConstants.loadLocale(context);
        assertEquals("pt", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(2, SharedConstants.getIdxLocale());
    }
}
