/*
 * Keeps the app's accounts, HOTP counters, id sequence, sync domains and Globant accounts in
 * separate private files, each holding one Java-serialized ArrayList. Every read goes through
 * getFile and every write through saveFile, which rewrites the whole list, so callers read a list,
 * change it in memory and save it back. An empty or absent file surfaces as EOFException or
 * FileNotFoundException, which most readers turn into an empty list, while other I/O and
 * deserialization errors become StorageException. All files are opened through the application
 * Context from VuMobileTokenApp.
 */
package com.drareza.mobiletoken.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.exceptions.StorageException;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.model.GlobantAccount;
import com.drareza.mobiletoken.model.HotpCounter;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class StorageManager {

    private final static String ACCOUNTS_FILE = "a";
    private final static String COUNTERS_FILE = "c";
    private final static String IDS_FILE = "i";
    private final static String SYNC_FILE = "s";
    private final static String GLOBANT_FILE = "g";

    /**
     * An absent or empty accounts file gives a new empty list, while any other read failure
     * propagates as StorageException. The cast is unchecked, so elements of another type only fail
     * later, when they are used as Account.
     */
    public static ArrayList<Account> readAccounts() throws StorageException {
        ArrayList<Account> accounts;
        try {
            ArrayList<?> objects = getFile(ACCOUNTS_FILE);
            accounts = (ArrayList<Account>) objects;
        } catch (FileNotFoundException | EOFException e) {
            accounts = new ArrayList<>();
        }

        return accounts;
    }

    /**
     * Scans in stored order and returns the first account whose name equals the argument. It
     * returns null both when nothing matches and when the file cannot be read; the error is only
     * printed.
     */
    public static Account getAccount(String name) {
        try {
            ArrayList<Account> accounts = readAccounts();
            for (Account account : accounts) {
                if (account.getName()
                           .equals(name)) {
                    return account;
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only SYNC accounts are compared by userId, and the first match wins. Read failures give
     * null, as in getAccount.
     */
    public static Account getSyncAccountByUserId(String userId) {
        try {
            ArrayList<Account> accounts = readAccounts();
            for (Account acc : accounts) {
                if (acc.getType() == AccountType.SYNC && acc.getUserId()
                                                             .equals(userId)) {
                    return acc;
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the whole file with the given list, so to change one account read the list with
     * readAccounts, edit it, and save all of it.
     */
    public static void saveAccounts(ArrayList<Account> accounts) throws StorageException {
        saveFile(ACCOUNTS_FILE, accounts);
    }

    /*
    Looks for the specified account in the saved accounts
    Returns: -1 if the account is new, else the index of the account
     */
    public static int accountExists(Account account) {

        // Vu accounts skip the lookup and always get -1. For other accounts the names are compared
        // with TextUtils.equals, so two null names count as a match.
        if (!account.isVuAccount()) {
            try {
                ArrayList<Account> accounts = readAccounts();

                for (Account a : accounts) {
                    if (TextUtils.equals(a.getName(), account.getName())) {
                        return accounts.indexOf(a);
                    }
                }
            } catch (StorageException e) {
                // A read failure is logged and reported as -1, the same answer as for a new
                // account.
                Log.e(VuMobileTokenApp.getContext()
                                      .getPackageName(),
                      e.getMessage());
            }
        }

        return -1;
    }

    /**
     * The file holds one Long, the last id handed out. The first call stores and returns 1. Later
     * calls return the stored value plus 1, e.g. 7 after 6, and store it. Returns -1 if the file
     * cannot be read or written.
     */
    public static long nextId() {
        long nextId = -1;
        try {
            ArrayList<?> obj = getFile(IDS_FILE);
            ArrayList<Long> ids = (ArrayList<Long>) obj;
            // The stored list must hold at least one value, and only element 0 is used.
            nextId = ids.get(0) + 1;
            ids.clear();
            ids.add(nextId);
            try {
                saveFile(IDS_FILE, ids);
            } catch (StorageException e) {
                // If the increment cannot be saved, -1 is returned instead of an id the file does
                // not record.
                nextId = -1;
                Log.e(VuMobileTokenApp.getContext()
                                      .getPackageName(),
                      e.getMessage());
            }
        } catch (FileNotFoundException | EOFException e) {
            // A missing or empty file starts the sequence at 1. If that first save fails, nextId
            // stays -1.
            ArrayList<Long> ids = new ArrayList<>(1);
            ids.add(1L);
            try {
                saveFile(IDS_FILE, ids);
                nextId = ids.get(0);
            } catch (StorageException e1) {
                Log.e(VuMobileTokenApp.getContext()
                                      .getPackageName(),
                      e1.getMessage());
            }
        } catch (StorageException e) {
            Log.e(VuMobileTokenApp.getContext()
                                  .getPackageName(),
                  e.getMessage());
        }

        return nextId;
    }

    /**
     * Updates the entry for id in place, or appends a new HotpCounter when there is none. For
     * example, saving id 3 with counter 10 turns a stored {3:7} into {3:10}. The whole list is
     * rewritten either way.
     */
    public static void saveCounter(long id, long counter) throws StorageException {
        ArrayList<HotpCounter> arr;
        try {
            ArrayList<?> obj = getFile(COUNTERS_FILE);
            arr = (ArrayList<HotpCounter>) obj;
        } catch (FileNotFoundException | EOFException e) {
            arr = new ArrayList<>(1);
        }

        for (HotpCounter c : arr) {
            if (c.getId() == id) {
                c.setCounter(counter);
                saveFile(COUNTERS_FILE, arr);
                return;
            }
        }

        HotpCounter c = new HotpCounter();
        c.setId(id);
        c.setCounter(counter);

        arr.add(c);
        saveFile(COUNTERS_FILE, arr);
    }

    /**
     * Increments and stores the counter for id. For example, a stored 4 returns 5 and saves 5.
     * When no entry has this id, the method returns -1 and saves the list back unchanged. Storage
     * errors are logged and also give -1.
     */
    public static long nextCounter(long id) {
        long counter = -1;
        try {
            ArrayList<?> obj;
            ArrayList<HotpCounter> counters;
            try {
                obj = getFile(COUNTERS_FILE);
                counters = (ArrayList<HotpCounter>) obj;
            } catch (FileNotFoundException | EOFException e) {
                counters = new ArrayList<>();
            }

            if (counters.size() == 0) {
                HotpCounter c = new HotpCounter();
                c.setId(id);
                c.setCounter(-1);
            }

            for (HotpCounter c : counters) {
                if (c.getId() == id) {
                    counter = c.getCounter() + 1;
                    c.setCounter(counter);
                    break;
                }
            }

            // Runs even when no entry matched, which rewrites the same list.
            saveFile(COUNTERS_FILE, counters);
        } catch (StorageException e) {
            Log.e(VuMobileTokenApp.getContext()
                                  .getPackageName(),
                  e.getMessage());
        }

        return counter;
    }

    /**
     * Only an empty file becomes an empty list here. FileNotFoundException goes to the caller, and
     * addSyncDomain handles it by creating the file with a single domain.
     */
    public static ArrayList<String> readDomains() throws StorageException, FileNotFoundException {
        ArrayList<String> domains;
        try {
            ArrayList<?> obj = getFile(SYNC_FILE);
            domains = (ArrayList<String>) obj;
        } catch (EOFException e) {
            domains = new ArrayList<>();
        }

        return domains;
    }

    /**
     * Skips the write when the domain is already stored, because List.contains compares with
     * equals, so each domain is stored once.
     */
    public static void addSyncDomain(String domain) {
        try {
            ArrayList<String> domains = readDomains();
            if (!domains.contains(domain)) {
                domains.add(domain);
                saveFile(SYNC_FILE, domains);
            }
        } catch (FileNotFoundException e) {
            ArrayList<String> domains = new ArrayList<>();
            domains.add(domain);
            try {
                saveFile(SYNC_FILE, domains);
            } catch (StorageException e2) {
                Log.e(VuMobileTokenApp.getContext()
                                      .getPackageName(),
                      e2.getMessage());
            }
        } catch (StorageException e) {
            Log.e(VuMobileTokenApp.getContext()
                                  .getPackageName(),
                  e.getMessage());
        }
    }

    /**
     * Saves even when the domain was absent. ArrayList.remove(Object) drops only the first equal
     * entry.
     */
    public static void removeSyncDomain(String domain) {
        try {
            ArrayList<String> domains = readDomains();
            if (domains.contains(domain)) {
                domains.remove(domain);
            }
            saveFile(SYNC_FILE, domains);
        } catch (FileNotFoundException | StorageException e) {
            Log.e(VuMobileTokenApp.getContext()
                                  .getPackageName(),
                  e.getMessage());
        }
    }

    /**
     * Every read failure, including StorageException, gives an empty list, so callers cannot tell
     * an unreadable file from an empty one.
     */
    public static ArrayList<GlobantAccount> readGlobantAccounts() {
        ArrayList<GlobantAccount> globantAccounts;
        try {
            ArrayList<?> obj = getFile(GLOBANT_FILE);
            globantAccounts = (ArrayList<GlobantAccount>) obj;
        } catch (StorageException | FileNotFoundException | EOFException e) {
            globantAccounts = new ArrayList<>();
        }

        return globantAccounts;
    }

    /**
     * Works only on the list it is given and never touches the file. Names are compared with
     * equals, so a stored account with a null name throws.
     */
    public static boolean globantAccountExists(String name, ArrayList<GlobantAccount> globantAccounts) {
        for (GlobantAccount a : globantAccounts) {
            if (a.getName()
                   .equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adding is skipped when an account with the same name is already stored. A failed save is
     * only printed.
     */
    public static void addGlobantAccount(GlobantAccount acc) {
        ArrayList<GlobantAccount> globantAccounts = readGlobantAccounts();
        if (!globantAccountExists(acc.getName(), globantAccounts)) {
            globantAccounts.add(acc);
            try {
                saveFile(GLOBANT_FILE, globantAccounts);
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }
    }

    /* Saves a serializable file inside the app's directory */
    private static void saveFile(String fileName, ArrayList<?> content) throws StorageException {
        // In MODE_PRIVATE openFileOutput truncates the file, so the new list fully replaces the
        // old contents. An IOException is wrapped with only its message.
        try {
            FileOutputStream fos = VuMobileTokenApp.getContext()
                                                   .openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(content);
            oos.close();
            fos.close();
        } catch (IOException e) {
            throw new StorageException(e.getMessage());
        }
    }

    /* Retrieves an entry from the app's local directory */
    private static ArrayList<?> getFile(String fileName) throws StorageException, EOFException,
                                                                FileNotFoundException {
        ArrayList<?> content;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            // Any listed file whose name contains fileName counts as present. When none does, an
            // empty file is created first, so the read below ends in EOFException instead of
            // FileNotFoundException.
            boolean written = false;
            String[] files = VuMobileTokenApp.getContext()
                                             .fileList();
            for (String file : files) {
                if (file.contains(fileName)) {
                    written = true;
                }
            }

            if (!written) {
                // Create the file if it doesn't exist
                fos = VuMobileTokenApp.getContext()
                                      .openFileOutput(fileName, Context.MODE_PRIVATE);
            }

            fis = VuMobileTokenApp.getContext()
                                  .openFileInput(fileName);
            // The ObjectInputStream constructor reads the stream header, so an empty file throws
            // EOFException at this line.
            ois = new ObjectInputStream(fis);
            content = (ArrayList<?>) ois.readObject();

        } catch (EOFException | FileNotFoundException e) {
            // The file is empty or missing. Must be dealt with by the caller
            throw e;
        } catch (IOException | ClassNotFoundException e) {
            throw new StorageException(e.getMessage());
        } finally {
            // Closes the creation stream and both read streams. A failure to close is only logged,
            // and an already read content is still returned.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(VuMobileTokenApp.getContext()
                                      .getPackageName(),
                      "Couldn't close file");
            }
        }

        return content;
    }
}
