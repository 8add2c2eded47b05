/*
 * Runs SynchronizationService through Robolectric against a JDK HttpServer on a loopback port,
 * which serves bodies from the files map and records every query string. setUp points the
 * preferences at that server, seeds one local and one non-local row and listens for the completion
 * broadcast. sync handles one start intent and returns the error extra, while rows flattens the
 * table into one string so a whole-table state can be compared at once.
 */
package com.cylelia.cisignature.android;

import static com.cylelia.cisignature.android.SynchronizationService.*;
import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

/** Runs {@link SynchronizationService} from its Intent against a local sync server. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationServiceTest {

	/**
	 * Non-ASCII text and mixed CRLF and LF endings check that bodies reach the table and the
	 * broadcast byte for byte.
	 */
	private static final String HTML = "<p>Grüße</p>\r\n<b>Anna</b>\n";
	private final Map<String, String> files = new HashMap<>();
	private final List<String> queries = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	private Intent result;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the server preference
		// is written.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request is logged, including those answered with 404.
			queries.add(exchange.getRequestURI().getQuery());
			String body = files.get(exchange.getRequestURI().getPath());
			// A length of 0 sends the body chunked; paths missing from files get 404 with an empty
			// body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
			exchange.getResponseBody().write(body == null ? new byte[0] : body.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		sp.edit().putString(PREF_KEY_SERVER, "http://127.0.0.1:" + server.getAddress().getPort())
				.putString(PREF_KEY_USERNAME, "anna").putString(PREF_KEY_PASSWORD, "secret5")
				.putBoolean(PREF_KEY_COPY_TO_CLIPBOARD_ON_REFRESH, true).commit();
		// Row 1 is local and row 2 is not, so a sync can show which rows it keeps and which it
		// replaces.
		for (String local : new String[] { "true", "false" }) {
			ContentValues cv = new ContentValues();
			cv.put("name", local);
			cv.put("is_local", local);
			context.getContentResolver().insert(Signature.CONTENT_URI, cv);
		}
		// The receiver keeps the last completion intent; local broadcasts are posted to the main
		// looper, so sync idles it before reading result.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				result = intent;
			}
		}, new IntentFilter(SYNC_COMPLETED_ACTION));
	}

	private String sync() {
		Robolectric.buildIntentService(SynchronizationService.class, new Intent(START_SYNC_ACTION))
				.create().handleIntent();
		ShadowLooper.idleMainLooper();
		return result.getStringExtra(ERROR_MSG_EXTRA);
	}

	private String rows() {
		String rows = "";
		// printf joins the six columns with | and ends each row with ;, NULL prints as empty text,
		// so an untouched local row reads 1|true|||true|;.
		try (Cursor c = context.getContentResolver().query(Signature.CONTENT_URI, new String[] {
				"printf('%s|%s|%s|%s|%s|%s;', _id, name, content, type, is_local, is_master)" },
				null, null, "_id")) {
			while (c.moveToNext()) {
				rows += c.getString(0);
			}
		}
		return rows;
	}

	@Test
	public void syncReplacesServerSignaturesAndCopiesTheDefault() {
		files.put("/anna/anna.xml", "<Options><FileList>Short.txt</FileList><FileList>Work.htm</FileList>"
				+ "<last_FR_Signature>Work</last_FR_Signature><ModeHTMorTXT>htm</ModeHTMorTXT></Options>");
		files.put("/anna/Short.txt", "Anna\n");
		files.put("/anna/Work.htm", HTML);
		assertNull(sync());
		// Row 2 is gone and the two downloaded files get ids 3 and 4, since 2 is not reused;
		// Work.htm is the master row, matching the last_FR_Signature value.
		assertEquals("1|true|||true|;3|Short.txt|Anna\n|TEXT|false|false;4|Work.htm|" + HTML + "|HTML|false|true;",
				rows());
		assertEquals("4", sp.getString(PREF_KEY_DEFAULT_SIGNATURE, null));
		// Three requests, one for the option list and one per listed file, all carrying the same
		// key query.
		assertEquals(Collections.nCopies(3, "key=09803811c86945aff05b8c3e24468a37"), queries);
		assertEquals("Work.htm", result.getStringExtra(DEFAULT_SIGNATURE_TITLE_EXTRA));
		assertEquals(HTML, result.getStringExtra(DEFAULT_SIGNATURE_BODY_EXTRA));
	}

	@Test
	public void failedSyncsReportTheirErrorAndKeepTheTable() {
		String before = rows();
		files.put("/anna/anna.xml", "<Options><FileList>Missing.txt</FileList></Options>");
		// Each failure stops at a different stage: a listed file answering 404, a truncated option
		// list, a missing user name, then a missing server.
		assertEquals(context.getString(R.string.error_file_not_found), sync());
		files.put("/anna/anna.xml", "<Options><FileList>Short.txt</FileList");
		assertEquals(context.getString(R.string.error_xml_parser), sync());
		sp.edit().remove(PREF_KEY_USERNAME).commit();
		assertEquals(context.getString(R.string.error_missing_username), sync());
		sp.edit().remove(PREF_KEY_SERVER).commit();
		assertEquals(context.getString(R.string.error_missing_server), sync());
		// None of the failed syncs changed a row.
		assertEquals(before, rows());
	}

}
