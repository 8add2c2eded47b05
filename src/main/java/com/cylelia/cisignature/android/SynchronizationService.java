/*
 * Handles a start-sync request by reading the server, user name and password from the default
 * shared preferences and fetching an XML option list from that server. It then downloads each
 * listed file as a signature and replaces all non-local signature rows through the content
 * resolver. The option list also names the default signature; that row's id is saved to
 * preferences, and its name and body are put on the completion broadcast when the clipboard
 * preference is on. Each doSyncing call ends in one local SYNC_COMPLETED_ACTION broadcast, which
 * carries an error message extra when syncing fails.
 */
package com.cylelia.cisignature.android;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link IntentService} that downloads the signatures configured for the user
 * from the sync server, replaces the non-local signatures in the database and
 * broadcasts the result.
 */
public class SynchronizationService extends IntentService {

	public static final String START_SYNC_ACTION = "com.cylelia.cisignature.android.SynchronizationService.START_SYNC_ACTION";
	public static final String SYNC_COMPLETED_ACTION = "com.cylelia.cisignature.android.SynchronizationService.SYNC_COMPLETED_ACTION";
	public static final String PREF_KEY_SERVER = "pref_key_sync_path";
	public static final String PREF_KEY_USERNAME = "pref_key_sync_name";
	public static final String PREF_KEY_PASSWORD = "pref_key_sync_password";
	public static final String PREF_KEY_DEFAULT_SIGNATURE = "pref_key_default_signature";
	public static final String PREF_KEY_COPY_TO_CLIPBOARD_ON_REFRESH = "pref_key_copy_to_clipboard_on_refresh";
	/**
	 * Extra keys for the completion broadcast; the error extra is present only when syncing
	 * failed.
	 */
	public static final String ERROR_MSG_EXTRA = "error-message";
	public static final String DEFAULT_SIGNATURE_TITLE_EXTRA = "default-signature-title";
	public static final String DEFAULT_SIGNATURE_BODY_EXTRA = "default-signature-body";
	private static final String TAG = "SynchronizationService";

	public SynchronizationService() {
		super("com.cylelia.cisignature.android.SynchronizationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are ignored, and no broadcast is sent for them.
		if (START_SYNC_ACTION.equals(intent.getAction())) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String username = sp.getString(PREF_KEY_USERNAME, null);
			String password = sp.getString(PREF_KEY_PASSWORD, null);
			String server = sp.getString(PREF_KEY_SERVER, null);
			// Missing preferences arrive here as null, and doSyncing turns them into error
			// messages.
			doSyncing(server, username, password);
		}
	}

	private void doSyncing(String server, String username, String password) {
		Intent syncEndedIntent = new Intent(SYNC_COMPLETED_ACTION);
		// The server is checked before the user name, so only the first missing value is reported,
		// and no network access happens in either case.
		if (TextUtils.isEmpty(server)) {
			syncEndedIntent
					.putExtra(ERROR_MSG_EXTRA, getString(R.string.error_missing_server));
		} else if (TextUtils.isEmpty(username)) {
			syncEndedIntent.putExtra(ERROR_MSG_EXTRA,
					getString(R.string.error_missing_username));
		} else {
			server =  server + "/" + username + "/";
			String filelistURL = server + username + ".xml";
			String key = null;
			if (!TextUtils.isEmpty(password)) {
				// For example, user "bob" and password "pw" give the string "bobpw2", and its MD5
				// becomes the key query parameter.
				String keystring = username + password + password.length();
				String md5 = IOUtilities.getMD5(keystring);
				key = "?key=" + md5;
			}

			// The same key suffix is also appended to every file URL built in the loop below.
			if (key != null)
				filelistURL += key;
			InputStream responseStream = null;
			try {
				// the key is not logged
				Log.d(TAG, "downloading " + server + username + ".xml");
				responseStream = downloadUrl(filelistURL);
				OptionsXmlParser parser = new OptionsXmlParser();
				List<OptionsXmlParser.Option> options = parser.parse(responseStream);
				List<Signature> signatures = new ArrayList<Signature>();
				String last_FR_Signature = null;
				String ModeHTM = null;
				String url;
				String defaultSignatureFile = "";
				for (OptionsXmlParser.Option o : options) {
					if ("FileList".equals(o.getKey())) {
						String file = o.getValue();
						url = server + file;
						if (key != null)
							url += key;
						Log.d(TAG, "downloading " + server + file);
						InputStream is = downloadUrl(url);
						String contents = IOUtilities.getStringFromInputStream(is);
						// Each file stream is closed once it has been read; a failure while
						// reading jumps to the catch blocks below.
						IOUtilities.closeStream(is);
						Signature s = new Signature();
						s.setContent(contents);
						s.setName(file);
						s.setLocal(false);
						// The type is chosen from the file suffix, ignoring case: "Sig.HTM"
						// becomes HTML, "a.rtf" becomes RTF, and anything else, such as ".txt",
						// becomes TEXT.
						if (file.toLowerCase(Locale.US).endsWith("htm")) {
							s.setType(Signature.Type.HTML);
						} else if (file.toLowerCase(Locale.US).endsWith("rtf")) {
							s.setType(Signature.Type.RTF);
						} else {
							s.setType(Signature.Type.TEXT);
						}

						signatures.add(s);
					} else if ("last_FR_Signature".equals(o.getKey())) {
						last_FR_Signature = o.getValue();
					} else if ("ModeHTMorTXT".equals(o.getKey())) {
						ModeHTM = o.getValue();
					}
				}
				// A default is derived only when both options are present: "Main" with mode "HTM"
				// gives "Main.htm", and any other mode gives "Main.txt". Otherwise the default
				// name stays empty.
				if (ModeHTM != null && last_FR_Signature != null) {
					if (ModeHTM.equalsIgnoreCase("htm")) {
						defaultSignatureFile = last_FR_Signature + ".htm";
					} else {
						defaultSignatureFile = last_FR_Signature + ".txt";
					}
				}

				// Deletion runs only after every listed file has been downloaded, so a download or
				// parse failure leaves the old rows in place.
				int deleted = getContentResolver().delete(
						Signature.CONTENT_URI,
						"is_local= 'false'", null);
				Log.d(TAG, deleted + " signatures deleted");
				// insert the contents into the db
				for (Signature signature : signatures) {
					// The match is against the file name as listed, ignoring case, so "main.HTM"
					// matches "Main.htm".
					boolean isDefault = signature
							.getName()
							.equalsIgnoreCase(defaultSignatureFile);
					signature.setMaster(isDefault);
					ContentValues cv = signature.getContentValues();
					Uri uri = getContentResolver().insert(
							Signature.CONTENT_URI, cv);
					Log.d(TAG, "insert signature into db " + uri);
					if (isDefault) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// The new row id is the last path segment of the insert URI; if several
						// files match, the last one inserted wins.
						sp.edit()
								.putString(PREF_KEY_DEFAULT_SIGNATURE,
										uri.getLastPathSegment()).commit();
						boolean copyToClipboard = sp.getBoolean(
								PREF_KEY_COPY_TO_CLIPBOARD_ON_REFRESH, false);
						if (copyToClipboard) {
							syncEndedIntent.putExtra(
									DEFAULT_SIGNATURE_TITLE_EXTRA,
									signature.getName());
							syncEndedIntent.putExtra(
									DEFAULT_SIGNATURE_BODY_EXTRA,
									signature.getContent());
						}
					}
				}

			} catch (FileNotFoundException e) {
				// These catches run from most to least specific, and each maps its exception to
				// its own user-facing message string.
				syncEndedIntent.putExtra(ERROR_MSG_EXTRA,
						getString(R.string.error_file_not_found));
				Log.e(TAG, "FileNotFoundException", e);
			} catch (UnknownHostException e) {
				syncEndedIntent.putExtra(ERROR_MSG_EXTRA,
						getString(R.string.error_unknown_host));
				Log.e(TAG, "UnknownHostException", e);
			} catch (XmlPullParserException e) {
				syncEndedIntent.putExtra(ERROR_MSG_EXTRA,
						getString(R.string.error_xml_parser));
				Log.e(TAG, "XmlPullParserException", e);
			} catch (Exception e) {
				syncEndedIntent.putExtra(ERROR_MSG_EXTRA,
						getString(R.string.error_general));
				Log.e(TAG, "Exception", e);
			} finally {
				IOUtilities.closeStream(responseStream);
			}
		}

		// This runs on success and on every error path above, including the missing-server and
		// missing-user cases.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				syncEndedIntent);
	}

	/**
	 * Opens a plain GET connection and hands the response stream to the caller, who must close it.
	 * It allows 15 s to connect and 10 s for each read.
	 */
	private InputStream downloadUrl(String address) throws IOException {
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000  /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}

}
