/*
 * Scans QR codes with the camera and turns the scanned otpauth or vuotpauth URI into a token
 * account. The account is either built locally from a secret or requested from a server with a
 * coupon. handleResult stores the URI in the uri field and calls parseTokenUri. That method picks
 * the account type from scheme and authority, reads query values by substring search and
 * normalizes the server address. It then shows the added-account dialog or starts a TokenRequests
 * call with an AddTokenCallback. The uri and account fields survive recreation through the
 * instance state, and manual or coupon entry in other activities reports back through
 * onActivityResult.
 */
package com.drareza.mobiletoken.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import com.drareza.mobiletoken.utilities.Constants;

import com.drareza.mobiletoken.managers.StorageManager;

import network.TokenRequests;

import listeners.AccountAddedListener;

import app.ui.AddTokenCallback;
import app.ui.BaseTokenActivity;
import app.ui.FcmTokenListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.drareza.mobiletoken.utilities.ServerSyncHelper;
import totp.Base32;
import com.drareza.mobiletoken.exceptions.StorageException;

public class AddTokenActivity extends BaseTokenActivity implements ZXingScannerView.ResultHandler {
  public static final int NO_CODE = 0;
  /**
   * Created in onCreate, given this activity as result handler and started in onResume, and
   * stopped in both onPause and onStop.
   */
  public ZXingScannerView scannerView;
  /**
   * Last scanned URI; parseTokenUri and getLabelFromQuery read it, so it must be set before either
   * runs.
   */
  public Uri uri;
  /**
   * Last account shown or built, saved under "addedAccount" so a recreated screen can show it
   * again.
   */
  public Account account;
  /**
   * Built once in onCreate as an indeterminate progress dialog and shown only in the coupon branch
   * before a server request starts.
   */
  public MaterialDialog progressDialog;
  public TextView cameraPermissionView;

  /**
   * Builds a VU account from a token that may end in a userID part, which is split off into the
   * user id. Example: token abc,"userID=42 has userID at 5, so the value starts at 5+6+1=12 and
   * gives "42", and the seed is cut at the ," before userID, leaving "abc". If userID is present
   * but not preceded by ," the seed becomes null.
   */
  public static Account createAccount(AddTokenActivity instance, String token,
      AccountType type, String domain, String synchroAccountName) {

    // The id is taken first because the default name embeds it.
    long nextId = (StorageManager.nextId());
    String idUser = null;
    if (token != null && token.indexOf("userID") != -1) {
      int indexEncriptedData = token.indexOf("userID") + "userID".length() + 1;
      int finalEncriptedData = token.length();
      if (indexEncriptedData > 0 && finalEncriptedData < 0) {
        finalEncriptedData = token.length();
      }
      if (indexEncriptedData >= 0 && finalEncriptedData >= 0) {
        idUser = token.substring(indexEncriptedData, finalEncriptedData);
      }
    }
    if (idUser != null) {
      int userIdIndex = token.indexOf(",\"userID", 0);
      if (userIdIndex >= 0) {
        token = token.substring(0, userIdIndex);
      } else {
        token = null;
      }
    }
    // With no name given, the name is "SYNC " or "VUID " plus the id, so a TOTP account with id 7
    // becomes "VUID 7".
    String accountName = TextUtils.isEmpty(synchroAccountName)
        ? (type.equals(AccountType.SYNC) ? "SYNC " : "VUID ") + nextId
        : synchroAccountName;
    final Account account = new Account();
    account.setId(nextId);
    account.setUserId(idUser);
    account.setName(accountName);
    account.setVuAccount(true);
    account.setPasscodeEncodedSeed(true);
    account.setPasscode(Constants.NO_PASSCODE);
    // These accounts always get a 40000 ms period and 6 digits, unlike URI accounts, whose values
    // come from query parameters.
    account.setPeriod(40000L);
    account.setDigits(6);
    account.setSeed(token);
    account.setType(type);
    account.setDomain(domain);
    // The domain is registered as given, even when empty, while the sync call falls back to the
    // default server address.
    if (type.equals(AccountType.TOTP)) {

      StorageManager.addSyncDomain(account.getDomain());

      ServerSyncHelper.callServerSync(instance, TextUtils.isEmpty(account.getDomain())
          ? "https://staging.tokenserver.example" : account.getDomain(), null);
    }
    if (type.equals(AccountType.SYNC)) {
      // Only SYNC accounts that carry a user id ask for the FCM token, and the result goes to
      // FcmTokenListener.
      if (account.getUserId() != null) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FcmTokenListener(instance));
      }
    }
    instance.account = account;
    return account;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_token);

    setTitle(getResources().getString(R.string.add_account));

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    cameraPermissionView = (TextView) findViewById(R.id.textView_camera_permission);

    scannerView = (ZXingScannerView) findViewById(R.id.zxing_barcode_scanner);

    ArrayList<BarcodeFormat> formats = new ArrayList<>();
    formats.add(BarcodeFormat.QR_CODE);
    scannerView.setFormats(formats);
    // Request code 1 is the one onRequestPermissionsResult checks.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
    }

    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.content(R.string.waiting_for_server);
    builder.progress(true, 0);
    progressDialog = builder.build();
  }

  @Override
  public final void onResume() {
    super.onResume();
    scannerView.setResultHandler(this);
    scannerView.startCamera();
  }

  @Override
  public final void onPause() {
    super.onPause();
    scannerView.stopCamera();
  }

  @Override
  public final void onStop() {
    super.onStop();
    scannerView.stopCamera();
  }

  @Override
  public final void handleResult(Result result) {
    // A false result covers every rejected URI, so one failure dialog serves all parse errors.
    uri = Uri.parse(result.getText());
    if (!parseTokenUri()) {
      showCreateFailedDialog();
    }
  }

  /**
   * Returns true once an account dialog is shown or a server request has started, and false on any
   * invalid input. String.valueOf turns a null scheme or authority into the text "null", which
   * matches nothing, so unknown or absent parts fall through to false. The authority is uppercased
   * so "totp" matches the TOTP name.
   */
  public final boolean parseTokenUri() {
    String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.getDefault());
    String path = uri.getPath();
    String authority = String.valueOf(uri.getAuthority()).toUpperCase(Locale.getDefault());
    AccountType type;
    long counter = 0L;
    boolean isCustomScheme;
    // otpauth allows only TOTP and HOTP, and HOTP may carry a counter that defaults to 0.
    if ("otpauth".equals(scheme) && uri.getAuthority() != null) {
      isCustomScheme = false;
      if (AccountType.TOTP.name().equals(authority)) {
        type = AccountType.TOTP;
      } else if (AccountType.HOTP.name().equals(authority)) {
        type = AccountType.HOTP;
        String counterParameter = uri.getQueryParameter("counter");
        if (counterParameter != null) {
          try {
            counter = Long.parseLong(counterParameter);
          } catch (NumberFormatException ex) {
            return false;  // invalid counter parameter
          }
        }
      } else {
        return false;  // unknown authority (OTP type)
      }
    } else if ("vuotpauth".equals(scheme) && uri.getAuthority() != null) {
      isCustomScheme = true;
      if (AccountType.HOTP.name().equals(authority)) {
        type = AccountType.HOTP;
      } else if (AccountType.TOTP.name().equals(authority)) {
        type = AccountType.TOTP;
      } else if (AccountType.SYNC.name().equals(authority)) {
        type = AccountType.SYNC;
      } else {
        return false;  // unknown authority (OTP type)
      }
    } else {
      return false;  // unknown scheme
    }

    //Obtenemos Cupón de la URI si existe
    String queryCoupon = uri.getQuery();
    if (queryCoupon == null) {
      return false;  // no secret or coupon
    }
    String cuponValue = null;
    // The value starts one character past "coupon", skipping the '=', and ends at the next '&' or
    // at the end. Example: in coupon=AB12&url=x the value runs from 7 to 11, giving "AB12".
    if (queryCoupon.indexOf("coupon") != -1) {
      int indexEncriptedData = queryCoupon.indexOf("coupon") + "coupon".length() + 1;
      int finalEncriptedData =  queryCoupon.indexOf("&",indexEncriptedData);
      if (indexEncriptedData > 0 && finalEncriptedData < 0) { finalEncriptedData = queryCoupon.length(); }
      if (indexEncriptedData >= 0 && finalEncriptedData >= 0) {
        cuponValue = queryCoupon.substring(indexEncriptedData, finalEncriptedData);
      }
    }
    String secret;

    if(cuponValue == null){//Si no hay cupón se inicializa una cuenta manual
      //Obtenemos secret de la URI
      String querySeed = uri.getQuery();
      String secretValue = null;
      // When "secret" is absent, the start index is -1+7=6, so the presence check on the next
      // condition is what keeps secretValue null.
      int indexEncriptedData = querySeed.indexOf("secret") + "secret".length() + 1;
      int finalEncriptedData =  querySeed.indexOf("&",indexEncriptedData);
      if (indexEncriptedData > 0 && finalEncriptedData < 0) { finalEncriptedData = querySeed.length(); }
      if (querySeed.indexOf("secret") != -1 && finalEncriptedData >= 0) {
        secretValue = querySeed.substring(indexEncriptedData, finalEncriptedData);
      }

      boolean isSeedInvalid = false;
      String seedValue = secretValue;
      // Decoding only validates the seed and its result is discarded, so the seed is stored still
      // encoded. Any exception rejects it, and a null or empty seed always ends in false, here or
      // at the emptiness check below.
      try {
        if (isCustomScheme) {
          Base64.decode(seedValue, Base64.DEFAULT);
        } else {
          Base32.decode(seedValue);
        }
      } catch (Exception ex) {
        isSeedInvalid = true;
      }
      if (isSeedInvalid) {
        return false;
      }
      secret = seedValue;
      if (TextUtils.isEmpty(secret)) {
        return false;
      }

      String accountURL;
      // Only the host of the domain parameter is kept, so scheme, port and path are dropped. A
      // domain without a scheme can yield a null host, which normalizeServerUrl replaces with the
      // default server.
      if (isCustomScheme) {
        if (TextUtils.isEmpty(uri.getQueryParameter("domain"))) {
          accountURL = "https://staging.tokenserver.example";
        } else {
          try {
            accountURL = new URI(uri.getQueryParameter("domain")).getHost();
          } catch (URISyntaxException ex) {
            accountURL = "https://staging.tokenserver.example";
          }
        }
      } else {
        accountURL = "https://www.google.com";
      }

      accountURL = normalizeServerUrl(accountURL);

      String name;
      // The label check is a substring test on the whole query. Without one, the name is the
      // trimmed path after its leading slash, so /Work gives "Work", and an empty name rejects the
      // URI.
      if (uri.getQuery().contains("label")) {
        name = getLabelFromQuery();
      } else {
        if (path != null && path.startsWith("/")) {
          name = path.substring(1).trim();
          if (name.length() == 0) {
            name = null;
          }
        } else {
          name = null;
        }
      }

      if (TextUtils.isEmpty(name)) {
        return false;  // name is required
      }

      Long period2;
      String periodString = uri.getQueryParameter("period");

      if (TextUtils.isEmpty(periodString)) {
        // The default is 30000 ms, and period=60 becomes 60000 ms.
        period2 = 30000L;
      } else {
        try {
          // The period parameter in the URI is in seconds, but we persist in milliseconds
          period2 = Long.parseLong(periodString) * 1000;
        } catch (NumberFormatException ex) {
          return false;  // invalid period parameter
        }
      }
      Integer digits2;
      String digitsString = uri.getQueryParameter("digits");
      if (TextUtils.isEmpty(digitsString)) {
        digits2 = 6;
      } else {
        try {
          digits2 = Integer.parseInt(digitsString);
        } catch (NumberFormatException ex) {
          return false;
        }
      }
      // otpauth accounts are neither VU accounts nor passcode-encoded, while vuotpauth accounts
      // are both.
      final Account account = new Account();
      account.setId(StorageManager.nextId());
      account.setName(name);
      account.setVuAccount(isCustomScheme);
      account.setPasscodeEncodedSeed(isCustomScheme);
      account.setPasscode(Constants.NO_PASSCODE);
      account.setSeed(secret);
      account.setType(type);
      account.setDigits(digits2);
      account.setPeriod(period2);
      account.setDomain(accountURL);

      if (account.getType().equals(AccountType.HOTP)) {

        // A failed counter save is only logged, and the account is still shown.
        try {
          StorageManager.saveCounter(account.getId(), counter);
        } catch (StorageException ex) {
          Log.e(this.getPackageName(), "Error guardando counter value");
        }
      } else {
        // TOTP and SYNC accounts register their domain and start a server sync.
        StorageManager.addSyncDomain(account.getDomain());
        ServerSyncHelper.callServerSync(this, account.getDomain(), null);
      }

      showAccountAddedDialog(account);
      return true;
    }else{//Si hay cupón, inicializa una cuenta con cupón
      // The coupon takes the secret's place and passes the same Base64 or Base32 check.
      secret = cuponValue;
      boolean isSecretInvalid = false;
      String secretValue = secret;
      try {
        if (isCustomScheme) {
          Base64.decode(secretValue, Base64.DEFAULT);
        } else {
          Base32.decode(secretValue);
        }
      } catch (Exception ex) {
        isSecretInvalid = true;
      }
      if (isSecretInvalid){
        return false;
      }

      String accountURL = null;
      String queryUrl = uri.getQuery();
      // The server address comes from the url query value, found with the same substring rule as
      // coupon.
      int indexEncriptedData = queryUrl.indexOf("url");
      if(indexEncriptedData!= -1){
        indexEncriptedData = queryUrl.indexOf("url") + "url".length() + 1;
        int finalEncriptedData =  queryUrl.indexOf("&",indexEncriptedData);
        if (indexEncriptedData > 0 && finalEncriptedData < 0) { finalEncriptedData = queryUrl.length(); }
        if (indexEncriptedData >= 0 && finalEncriptedData >= 0) {
          accountURL = queryUrl.substring(indexEncriptedData, finalEncriptedData);
        }
      }

      // Unlike the manual branch, the label may be null here.
      String name = getLabelFromQuery();

      // A missing url rejects the URI before the progress dialog appears.
      if (accountURL == null ) {
        return false;
      }
      progressDialog.show();

      accountURL = normalizeServerUrl(accountURL);

      // Each type calls its own request with a different int for AddTokenCallback, and the outcome
      // arrives through that callback rather than through the return value.
      switch (type) {
        case TOTP: TokenRequests.requestTotp(this, accountURL, secret, "", new AddTokenCallback(this, accountURL, name, 1)); break;
        case HOTP: TokenRequests.requestHotp(this, accountURL, secret, new AddTokenCallback(this, accountURL, name, 0)); break;
        case SYNC: TokenRequests.requestSync(this, accountURL, secret, new AddTokenCallback(this, accountURL, name, 2)); break;
        default: {
          progressDialog.dismiss();
          MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
          builder.content(R.string.failed_to_create_account);
          builder.positiveText(android.R.string.ok);
          builder.show();
          break;
        }
      }
      return true;
    }
  }

  /**
   * Returns the text after "label=" up to the next '&' or the end, or null when absent. Example:
   * label=Work&digits=8 gives "Work". The uri must have a query, which both callers check first.
   */
  public final String getLabelFromQuery() {

    String queryLabel = uri.getQuery();
    String label = null;
    if (queryLabel.indexOf("label") != -1) {
      int indexEncriptedData = queryLabel.indexOf("label") + "label".length() + 1;
      int finalEncriptedData = queryLabel.indexOf("&", indexEncriptedData);
      if (indexEncriptedData > 0 && finalEncriptedData < 0) {
        finalEncriptedData = queryLabel.length();
      }
      if (indexEncriptedData >= 0 && finalEncriptedData >= 0) {
        label = queryLabel.substring(indexEncriptedData, finalEncriptedData);
      }
    }
    return label;
  }

  public final void showAccountAddedDialog(final Account account) {
    // Kept so that a recreated screen shows this account again instead of parsing the code anew
    this.account = account;
    // The dialog cannot be cancelled, so only OK dismisses it, and that hands the account to
    // AccountAddedListener.
    final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title(R.string.account_added_title);
    builder.content(R.string.account_added_message);
    builder.cancelable(false);
    builder.canceledOnTouchOutside(false);
    builder.positiveText(android.R.string.ok);
    builder.onPositive(new AccountAddedListener(this, account, 4));
    builder.build().show();
  }

  public final void showCreateFailedDialog() {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.content(R.string.failed_to_create_account);
    builder.positiveText(android.R.string.ok);
    // OK on the failure dialog runs FcmTokenListener.
    builder.onPositive(new FcmTokenListener(this));
    MaterialDialog dialog = builder.build();
    dialog.show();
  }

  /**
   * Method that optimize Server URL entered by user
   * @param url url
   * @return optimized url
   */
  public final String normalizeServerUrl(String url) {
    String result = null;
    if (TextUtils.isEmpty(url)) {
      result = "https://staging.tokenserver.example";
    } else {
      if (url.contains("http://")) {
        Uri server = Uri.parse(url);
        // A host ending in com with no port moves to https below; its path stays
        if (server.getHost() != null && server.getHost().endsWith("com") && server.getPort() == -1) {
          url = server.getHost() + server.getPath();
        }
      }
      if (!url.contains("http://") && !url.contains("https://")) {
        url = "https://" + url;
      }
      int length = url.length();
      if (url.endsWith("/")) {
        length = url.length() - 1;
      }
      result = url.substring(0, length);
    }
    return result;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both request codes behave alike with different extra keys, and results other than RESULT_OK
    // are ignored. With RESULT_OK, data must be non-null.
    if (requestCode == Constants.REQUEST_ADD_COUPON_TOKEN) {
      if (resultCode == RESULT_OK) {
        Account account = (Account) data.getSerializableExtra("couponTokenAccount");
        if (account != null) {
          showAccountAddedDialog(account);
        } else {
          showCreateFailedDialog();
        }
      }
    }else if(requestCode == Constants.REQUEST_ADD_MANUAL_TOKEN) {//Resultado deviene del boton cuenta manual
      if (resultCode == RESULT_OK) {
        Account account = (Account) data.getSerializableExtra("manualTokenAccount");
        if (account != null) {
          showAccountAddedDialog(account);
        } else {
          showCreateFailedDialog();
        }
      }
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    if (uri != null) {
      outState.putParcelable("uriObtained", uri);
    }
    // The account is written even when null, which restores as null.
    outState.putSerializable("addedAccount", account);
    super.onSaveInstanceState(outState);
  }

  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    uri = savedInstanceState.getParcelable("uriObtained");
    account = (Account) savedInstanceState.getSerializable("addedAccount");
    // A stored account takes precedence over re-parsing. The parse result is not checked here, so
    // a failing URI shows no dialog, and a coupon URI whose account was not yet set sends its
    // server request again.
    if (account != null) {
      showAccountAddedDialog(account);
    } else if (uri != null) {
      parseTokenUri();
    }
  }

  @Override
  public final void onBackPressed() {
    // Reports cancellation to the caller.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The Up arrow behaves like Back.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1: {
        // A denied permission, or an empty result from an interrupted request, shows the camera
        // permission notice.
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          cameraPermissionView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public void onManual(View view) {
    Intent intent = new Intent(AddTokenActivity.this, AddManualTokenActivity.class);
    // The result returns through onActivityResult under the matching request code.
    startActivityForResult(intent, Constants.REQUEST_ADD_MANUAL_TOKEN);
  }

  public void onCoupon(View view) {
    Intent intent = new Intent(AddTokenActivity.this, AddCouponTokenActivity.class);
    startActivityForResult(intent, Constants.REQUEST_ADD_COUPON_TOKEN);
  }
}
