/*
 * Wraps every call the token app makes to its server, plus one header request used to read the
 * current time. Each public method first checks connectivity and then builds query arguments. It
 * sends them through RequestManager and converts the answer for a ResultCallback. Most server
 * answers come wrapped in a JSONP call such as AndroidCallback(["payload"]), and the code cuts the
 * payload out by searching for the brackets. Network failures are turned into short messages by
 * parseVolleyError. Everything runs asynchronously, and the callback methods run on whatever
 * thread Volley delivers to.
 */
package com.drareza.mobiletoken.managers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.drareza.mobiletoken.R;
import com.drareza.mobiletoken.model.Operation;
import com.drareza.mobiletoken.utilities.JsonUtils;

import app.crypto.SimpleEncryption;
import app.token.OtpGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestClient {

	/**
	 * HTTPS_SCHEME also prefixes the default domain used by parseDomain and the host used for the
	 * geolocation post.
	 */
	public static final String HTTP_SCHEME = "http://";
	public static final String HTTPS_SCHEME = "https://";

	/**
	 * VU_TOTP_PATH serves both TOTP coupons and the server time. VU_HOTP_PATH serves HOTP coupons.
	 * VU_SYNC_PATH serves sync coupons, pushes, the operation list and transaction validation.
	 */
	private static final String VU_TOTP_PATH = "/vuserver/a.php";
	private static final String VU_HOTP_PATH = "/vuserver/activation.php";
	public static final String VU_SYNC_PATH = "/vuserver/public/s.php";
    
    /**
     * Redeems a coupon on the HOTP path. The code extracted from the JSONP answer is delivered as
     * the result.
     */
    public static void getHotpActivationCupon(final Activity caller, String domain, String vuCoupon, final ResultCallback<String> callback) {
		// Every request method here starts with this check. When offline, it reports the
		// no_internet string through onError and sends nothing.
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}
		RequestManager.getString(
				parseDomain(domain),
				VU_HOTP_PATH,
				String.format("cupon=%s&callback=%s", vuCoupon, "AndroidCallback"),
				caller,
				false,
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// the payload sits inside the JSONP callback wrapper: callback(["..."])
				int firstIndex = response.indexOf("([\"") + 3;
				int lastIndex = response.indexOf("\"])");
				// Example: for AndroidCallback(["abc"]), the opener is at 15, so firstIndex is 18
				// and lastIndex is 21, giving "abc". A missing opener gives -1 + 3 = 2, which
				// fails the first test. An empty payload makes the two indexes equal, which fails
				// the second.
				if (firstIndex > 2 && firstIndex < lastIndex) {
					String syncCode = response.substring(firstIndex, lastIndex);
					callback.onResultsAvailable(syncCode);
				} else {
					// An unrecognised answer still arrives through onResultsAvailable, carrying
					// the coupon_incorrect text, so callers must tell it apart from a real code by
					// its content.
					callback.onResultsAvailable(caller.getResources().getString(R.string.coupon_incorrect));
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onError(parseVolleyError(error));
			}
		});
	}

    /**
     * Sends a push request on the sync path and delivers the unwrapped payload.
     */
    public static void getTransactionPush(final Activity caller, String domain, String vuCoupon, String mainCredential, String deviceId, final ResultCallback<String> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}
		RequestManager.getString(
				parseDomain(domain),
				VU_SYNC_PATH,
				String.format(
						"push=%s&userid=%s&username=%s&appPackage=%s&callback=%s",
					vuCoupon, mainCredential, "user", deviceId, "AndroidCallback"),
				caller,
				false,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						int firstIndex = response.indexOf("([\"") + 3;
						int lastIndex = response.indexOf("\"])");
						if (firstIndex > 2 && firstIndex < lastIndex) {
							String syncCode = response.substring(firstIndex, lastIndex);
							callback.onResultsAvailable(syncCode);
						} else {
							// Unlike the coupon methods, an answer that cannot be unwrapped is
							// passed on whole as the result.
							callback.onResultsAvailable(response);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(parseVolleyError(error));
					}
				});
	}


    /**
     * Redeems a coupon on the TOTP path, using the same unwrapping and coupon_incorrect fallback
     * as the HOTP coupon method.
     */
    public static void getTotpActivationCupon(final Activity caller, String domain, String vuCoupon, String vuBank, final ResultCallback<String> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}
		RequestManager.getString(
				parseDomain(domain),
				VU_TOTP_PATH,
				TextUtils.isEmpty(vuBank) ? String.format("cupon=%s&callback=%s", vuCoupon, "AndroidCallback"): String.format("cupon=%s&bank=%s&callback=%s", vuCoupon, vuBank, "AndroidCallback"),
				caller,
				false,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						int firstIndex = response.indexOf("([\"") + 3;
						int lastIndex = response.indexOf("\"])");
						if (firstIndex > 2 && firstIndex < lastIndex) {
							String syncCode = response.substring(firstIndex, lastIndex);
							callback.onResultsAvailable(syncCode);
						} else {
							callback.onResultsAvailable(caller.getResources().getString(R.string.coupon_incorrect));
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(parseVolleyError(error));
					}
				});
	}

	/**
	 * Redeems a coupon on the sync path, using the same unwrapping and fallback as the other
	 * coupon methods.
	 */
	public static void getSyncActivationCupon(final Activity caller, String domain, String vuCoupon, final ResultCallback<String> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}
		RequestManager.getString(
				parseDomain(domain),
				VU_SYNC_PATH,
				String.format("cupon=%s&callback=%s", vuCoupon, "AndroidCallback"),
				caller,
				false,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						int firstIndex = response.indexOf("([\"") + 3;
						int lastIndex = response.indexOf("\"])");
						if (firstIndex > 2 && firstIndex < lastIndex) {
							String syncCode = response.substring(firstIndex, lastIndex);
							callback.onResultsAvailable(syncCode);
						} else {
							callback.onResultsAvailable(caller.getResources().getString(R.string.coupon_incorrect));
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(parseVolleyError(error));
					}
				});
	}

	/**
	 * Fetches the user's pending operations. The payload is decrypted with seed, and each element
	 * of the resulting JSON array becomes an Operation.
	 */
	public static void getOperations(
			Activity caller,
			String domain,
			String savedUserName,
			String seed,
			final ResultCallback<ArrayList<Operation>> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}

		RequestManager.getString(
				parseDomain(domain),
				VU_SYNC_PATH,
				String.format("get_transactions=%s&callback=AndroidCallback", savedUserName),
				caller,
				false,
				new Listener<String>() {
					@Override
					public void onResponse(String responseString) {
						// An empty body also takes this branch, and it yields an empty list
						// because the bracket search fails.
						if (responseString.contains("AndroidCallback") || responseString.isEmpty()){

							ArrayList<Operation> operations = new ArrayList<Operation>();

							int firstIndex = responseString.indexOf("([\"") + 3;
							int lastIndex = responseString.indexOf("\"])");
							if (firstIndex > 2 && firstIndex < lastIndex) {
								String responseJson = responseString.substring(firstIndex, lastIndex);

								// The unwrapped payload is decrypted with the seed before being
								// parsed as a JSON array. A null array leaves the list empty.
								JSONArray array = JsonUtils.array(OtpGenerator.decryptSeed(responseJson, seed));
								if (array != null) {
									if (array.length() > 0) {
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = JsonUtils.getObject(array, i);
											Operation operation = new Operation(obj);
											operations.add(operation);
										}
									}
								}
							}
							// The result is always a list, which is empty when unwrapping,
							// decryption or parsing produced nothing.
							callback.onResultsAvailable(operations);
						} else {
							// any other answer is reported as a single error operation
							String errorArrayString = "[{\"title\":\"error\",\"description\":" + JSONObject.quote(responseString) + "}]\n";
							ArrayList<Operation> operations = new ArrayList<Operation>();
							JSONArray array = JsonUtils.array(errorArrayString);
							if (array != null) {
								if (array.length() > 0) {
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = JsonUtils.getObject(array, i);
										Operation operation = new Operation(obj);
										operations.add(operation);
									}
								}
							}
							callback.onResultsAvailable(operations);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(parseVolleyError(error));
					}
				});
	}

	/**
	 * Approves or rejects one operation. An OTP is derived from mainSecret and the operation's
	 * challenge, then sent with the transaction id and status.
	 */
	public static void validateTransactions(
			Activity caller,
			String domain,
			Operation object,
			String savedUserName,
			String mainSecret,
			int transactionStatus,
			final ResultCallback<Void> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}
		
		// The secret is converted to bytes with the platform default charset before the OTP is
		// derived.
		String otp = OtpGenerator.generateTotp(mainSecret.getBytes(), object.getChallenge(), 6);
		RequestManager.getString(
				parseDomain(domain),
				VU_SYNC_PATH,
				String.format(
						"validate_transactions=%s&id=%s&otp=%s&status=%s&callback=AndroidCallback",
						savedUserName,
						object.getTokenSyncTransactionId(),
						otp,
						transactionStatus),
				caller,
				false,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Success is judged only by the answer mentioning AndroidCallback.
						// Anything else is passed whole to onError.
						if (response.contains("AndroidCallback")) {
							callback.onResultsAvailable(null);
						} else {
							callback.onError(response);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError(parseVolleyError(error));
					}
				}
		);
	}

	/**
	 * Asks the server for its clock and delivers it as a Date built from the first number in the
	 * answer, read as milliseconds.
	 */
	public static void getVuDate(final Activity caller, String domain, final ResultCallback<Date> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}

		// For this exact domain the request is skipped, and neither callback method runs.
		if (domain.equals("https://www.google.com")) {
			return;
		}

		RequestManager.getString(
				parseDomain(domain),
				VU_TOTP_PATH,
				"timesyncmanual=do&callback=call",
				caller,
				false,
				new Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Example: for call([1234,5]), firstIndex is 4 + 2 = 6 and lastIndex
							// is 12. The substring is "1234,5", so the first field gives new
							// Date(1234).
							int firstIndex = response.indexOf("([") + 2;
							int lastIndex = response.indexOf("])");
							try {
								String[] serverTime = response.substring(firstIndex, lastIndex).split(",");
								Date date = new Date(Long.parseLong(serverTime[0]));
								callback.onResultsAvailable(date);
							} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
								callback.onError(e.getMessage());
							}
						}
				}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								// This path reports a fixed message rather than the text from
								// parseVolleyError.
								callback.onError("Error al buscar la hora del server");
							}
						});
	}

	/**
	 * Reads the current time from the Date header of a plain request to the base URL, and parses
	 * it with parseGoogleDate.
	 */
	public static void getGoogleDate(Activity caller, final ResultCallback<Date> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}

		RequestManager.getHeaders(
				// the google.date.url setting points the request elsewhere (tests use the local stand-in)
				System.getProperty("google.date.url", "https://www.google.com"),
				"",
				"",
				caller,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Date date = parseGoogleDate(response);
						if (date != null) {
							callback.onResultsAvailable(date);
                        } else {
                            callback.onError("Couldn't parse Google Date");
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        callback.onError(RestClient.parseVolleyError(volleyError));
                    }
                });
    }

	/**
	 * Posts the user name plus the latitude, longitude and credential, each encrypted with
	 * mainSecret. The post goes to the track endpoint as a JSON request.
	 */
	public static void postGeolocation(
			Activity caller,
			String vuUserName,
			double latitude,
			double longitude,
			String mainCredential,
			String mainSecret,
			final ResultCallback<Void> callback) {
		if (!RequestManager.INSTANCE.isOnline()) {
			callback.onError(caller.getResources().getString(R.string.no_internet));
			return;
		}

		// A LinkedHashMap keeps the arguments in insertion order when they are written into the
		// body.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("userName", vuUserName);
		try {
			map.put("latitude", SimpleEncryption.encrypt(Double.toString(latitude), mainSecret));
			map.put("longitude", SimpleEncryption.encrypt(Double.toString(longitude), mainSecret));
			map.put("otp", SimpleEncryption.encrypt(mainCredential, mainSecret));
		} catch (Exception e) {
			callback.onError(e.getMessage());
			return;
		}

		RequestManager.postJson(
				caller,
				HTTPS_SCHEME + "tokenserver.example",
				"/vuserver/public/track.php",
				map,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only the code "2000" counts as success. Any other answer reports its msg
						// field through onError.
						if (JsonUtils.getString(response, "code").equals("2000")) {
							callback.onResultsAvailable(null);
						} else {
							String errorMessage = JsonUtils.getString(response, "msg");
							callback.onError(errorMessage);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						callback.onError(RestClient.parseVolleyError(volleyError));
					}
				});
	}

	/**
	 * Tries three common HTTP date layouts in order, with US month and day names, and returns the
	 * first successful parse. Returns null if none match.
	 */
	private static Date parseGoogleDate(String dateString) {
		String[] DATE_FORMATS = new String[]{
				"EEE, dd MMM yyyy HH:mm:ss zzz",
				"EEEE, dd-MMM-yy HH:mm:ss zzz",
				// format ANSI C's asctime()
				"EEE MMM d HH:mm:ss yyyy"};

		// Strips one pair of surrounding single quotes. The length check keeps a lone "'" from
		// producing substring(1, 0).
		if (dateString.length() > 1 && dateString.startsWith("\'") && dateString.endsWith("\'")) {
			dateString = dateString.substring(1, dateString.length() - 1);
		}

		for (String dateFormatString : DATE_FORMATS) {
			SimpleDateFormat df = new SimpleDateFormat(dateFormatString, Locale.US);

			try {
				return df.parse(dateString);
			} catch (ParseException e) {
			}
		}
		return null;
	}

    /**
     * Returns the default HTTPS domain for null or empty input. Otherwise it drops one trailing
     * slash, so "D/" becomes "D" while "D//" becomes "D/".
     */
    public static String parseDomain(String domain) {
		if (TextUtils.isEmpty(domain)) {
			domain = HTTPS_SCHEME + "tokenserver.example";
		} else {
            int domainLen = domain.length();
			if (domain.substring(domain.length() - 1).equals("/")) {
				domainLen--;
			}
			domain = domain.substring(0, domainLen);
		}

		return domain;
	}

	/**
	 * Turns a Volley error into a short message. It gives "Status Code: 404" when a response
	 * exists, the connection message when there is none, and an empty string otherwise.
	 */
	public static String parseVolleyError(VolleyError volleyError) {
		String data = "";
		Log.d("VolleyError", volleyError.getClass().toString());
        if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.data != null) {
                data = new String(volleyError.networkResponse.data);
            }
            Log.d("VolleyError", "Status code: " + volleyError.networkResponse.statusCode + " data: " + data);
            // The response body is only logged and never returned to the caller.
            return "Status Code: " + String.valueOf(volleyError.networkResponse.statusCode);
        } else {
            if (!TextUtils.isEmpty(volleyError.getMessage())) {
                Log.d("VolleyError", volleyError.getMessage());
                return "Error de conexión: " + volleyError.getMessage();
            }
        }
		return "";
	}
}
