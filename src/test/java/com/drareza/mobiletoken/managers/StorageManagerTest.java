/*
 * Stores one SYNC account and reads it back, then edits the list of sync domains. Robolectric
 * gives each test a fresh files directory, so storage starts empty and ids start at 1. Accounts
 * end up in a file named "a" in that directory, and a stored account can be found again by its
 * userId.
 */
package com.drareza.mobiletoken.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void accountsAreKeptInTheFilesDirectory() throws Exception {
        Context context = VuMobileTokenApp.getContext();
        // Nothing is stored yet, so the read returns an empty list rather than failing.
        assertTrue(StorageManager.readAccounts().isEmpty());

        Account account = new Account();
        // nextId() gives 1 while storage is empty and 2 once an account with id 1 is saved.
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
        // The lookup matches the userId set above and returns the stored account with its name.
        assertEquals("SYNC 1", StorageManager.getSyncAccountByUserId("user42").getName());
        assertEquals(2, StorageManager.nextId());

        StorageManager.addSyncDomain("https://a.test");
        // Adding the same domain twice keeps one entry, so a single removal clears it and only
        // b.test remains.
        StorageManager.addSyncDomain("https://a.test");
        StorageManager.addSyncDomain("https://b.test");
        StorageManager.removeSyncDomain("https://a.test");
        assertEquals(Arrays.asList("https://b.test"), StorageManager.readDomains());
    }
}
