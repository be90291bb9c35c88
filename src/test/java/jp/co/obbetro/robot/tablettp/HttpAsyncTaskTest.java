/*
 * Runs HttpAsyncTask against a loopback HttpServer whose handler serves bodies from the pages map,
 * records every requested path, and answers unmapped paths with 404, or 500 for /update. get makes
 * a fresh task per request, registers a callback that stores its Boolean, executes with URL, mode
 * and old alarm, and idles the main looper until the callback ran, so each case reduces to one
 * "result:responseStr" string. check runs a table of such cases, and the tests cover each mode,
 * the date and alarm rules, a body without Content-Type, and two executes on one task.
 */
package jp.co.obbetro.robot.tablettp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** HttpAsyncTask for its callers, against a loopback stand-in of the controller's HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    /**
     * The handler encodes bodies with this charset, so these pages only read back correctly if the
     * task decodes by the response header.
     */
    private static final String SJIS = "text/plain; charset=Shift_JIS";
    /** path -> {Content-Type (null: none), body}; other paths answer 404, /update 500. */
    private final Map<String, String[]> pages = new HashMap<>();
    /**
     * Copy-on-write because the server thread appends while the test thread polls size and sorts.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpAsyncTask task;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; get and the tests read the bound port back from the server.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            String[] page = pages.get(ex.getRequestURI().getPath());
            if (page == null) {
                // The table still expects mode 8 on /update to report true with empty text despite
                // the 500.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/update") ? 500 : 404, -1);
            } else {
                // String.valueOf turns a null type into "null", which has no "charset=", so the
                // body falls back to UTF-8; "text/plain; charset=Shift_JIS" splits to pick
                // Shift_JIS.
                String[] type = String.valueOf(page[0]).split("charset=");
                byte[] body = page[1].getBytes(type.length > 1 ? Charset.forName(type[1]) : UTF_8);
                // The header is only set when a type is given, which is what
                // noContentTypeReadsUtf8 relies on.
                if (page[0] != null) {
                    ex.getResponseHeaders().set("Content-Type", page[0]);
                }
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /** One request as a caller makes it; returns "result:responseStr" once the callback ran. */
    private String get(String path, int mode, String oldAlarm) throws Exception {
        // A null value means the callback has not run yet; it runs once the main looper is idled.
        AtomicReference<Boolean> result = new AtomicReference<>();
        task = new HttpAsyncTask();
        task.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(Boolean r) {
                result.set(r);
            }
        });
        task.execute("http://127.0.0.1:" + http.getAddress().getPort() + path, String.valueOf(mode), oldAlarm);
        // Polls for up to 10 s; if the callback never fires, the returned string starts with
        // "null:" and the assertion fails.
        for (long end = System.currentTimeMillis() + 10000; result.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The task stays in a field so dateAndAlarmRules can read getCurrAlarm after its last
        // case.
        return result.get() + ":" + task.getResponseStr();
    }

    private void check(String[][] table) throws Exception {
        for (String[] row : table) {
            assertEquals(row[0] + " mode " + row[1], row[3], get(row[0], Integer.parseInt(row[1]), row[2]));
        }
    }

    @Test
    public void eachModeReturnsItsParsedText() throws Exception {
        pages.put("/sysvar", new String[]{"text/html", "1.46\r\n"});
        pages.put("/order", new String[]{"text/plain", "!A05B-2600-X999 SKIP\r\nA05B-2600-R834 OPT\r\nNO-CODE\r\nH1-R-J567\r\n"});
        pages.put("/version", new String[]{"text/plain", "9.40#35\r\n"});
        // Mode 5 is expected to take the line after $VERSION, turning 15-MAR-24 10:05 into
        // 2024/03/15 10:05 and ignoring the later date line.
        pages.put("/date", new String[]{"text/plain", "HEAD\r\n$VERSION\r\n  V9.40  15-MAR-24   10:05\r\nX 01-APR-25 11:00\r\n"});
        pages.put("/tp", new String[]{"text/plain", "1\r\n"});
        pages.put("/prog", new String[]{SJIS, "\u30c6\u30b9\u30c8\r\n"});
        pages.put("/errall", new String[]{SJIS, "ERRALL.LS\r\n1\"  SRVO-001 Stop\r\n2\"  \uff7c\uff7d\uff83\uff91-066 Halt\r\n"
                + "3\"  SYST-023 Old\r\n"});
        check(new String[][]{
                {"/sysvar", "1", null, "true:1.46"},
                {"/missing", "1", null, "false:"},
                {"/order", "2", null, "true:R834J567"},
                {"/version", "3", null, "true:9.40#35"},
                {"/version", "4", null, "true:"},
                {"/date", "5", null, "true:2024/03/15 10:05"},
                {"/tp", "6", null, "true:1"},
                {"/prog", "7", null, "true:\u30c6\u30b9\u30c8"},
                {"/update", "8", null, "true:"},
                {"/errall", "9", "SYST-023 Old", "true:SYST-066"},
        });
    }

    @Test
    public void dateAndAlarmRules() throws Exception {
        // Numeric fields are expected to be zero-padded, 24-03-15 9:5 giving 2024/03/15 09:05; a
        // missing time or a time without a colon gives "none".
        pages.put("/digits", new String[]{"text/plain", "$version\r\nX 24-03-15 9:5\r\n"});
        pages.put("/short", new String[]{"text/plain", "$version\r\n15-MAR-24\r\n"});
        pages.put("/notime", new String[]{"text/plain", "$version\r\nX 15-MAR-24 1005\r\n"});
        pages.put("/errall", new String[]{SJIS, "ERRALL.LS\r\n1\"  SYST-164 New\r\n2\"  SYST-023 Old\r\n"});
        check(new String[][]{
                {"/digits", "5", null, "true:2024/03/15 09:05"},
                {"/short", "5", null, "true:none"},
                {"/notime", "5", null, "true:none"},
                // the newest alarm is the given one: no code
                {"/errall", "9", "SYST-164 New", "true:"},
                {"/errall", "9", "SRVO-001", "true:SYST-164"},
        });
        assertEquals("SYST-164 New", task.getCurrAlarm()); // the newest alarm, number and quote cut
    }

    @Test
    public void noContentTypeReadsUtf8() throws Exception {
        pages.put("/prog", new String[]{null, "\u30c6\u30b9\u30c8\r\n"});
        check(new String[][]{{"/prog", "7", null, "true:\u30c6\u30b9\u30c8"}});
    }

    @Test
    public void twoCallsOnOneTaskSendBothRequests() throws Exception {
        task = new HttpAsyncTask();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        task.execute(base + "/a", "1");
        task.execute(base + "/b", "1");
        // Only the server side is awaited, so no looper idling is needed here.
        for (long end = System.currentTimeMillis() + 10000; requested.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The two requests may arrive in either order, so they are sorted before comparison.
        requested.sort(null);
        assertEquals(Arrays.asList("/a", "/b"), requested);
    }
}
