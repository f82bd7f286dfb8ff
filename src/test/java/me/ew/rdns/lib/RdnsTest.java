package me.ew.rdns.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ew.rdns.lib.dns.EnhancedDns;
import me.ew.rdns.lib.intercept.BaseHostSwitchInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdnsTest {

    MockWebServer table = new MockWebServer();
    MockWebServer first = new MockWebServer();
    MockWebServer second = new MockWebServer();
    String tableBody;
    int tableCode = 200;
    List<String> seen = new ArrayList<>();
    OkHttpClient client = new OkHttpClient.Builder().dns(new EnhancedDns()).build();

    /** the first server, then a host that the table replaces with the second. */
    class Hosts extends BaseHostSwitchInterceptor {
        public List<String> addBlackCodeList() {
            return Arrays.asList("204");
        }

        public List<String> addWhiteCodeList() {
            return Arrays.asList("404");
        }

        public List<String> onAddHosts() {
            // The table has no address for old.rdns.test; the tests expect the interceptor to send
            // to its lookupRpl replacement while getHost still reports this listed name.
            return Arrays.asList("http://localhost:" + first.getPort(), "http://old.rdns.test");
        }

        public void onPreProcess(Request request) {
            seen.add(request.url().toString());
        }
    }

    @Before
    public void setUp() throws Exception {
        first.start();
        second.start();
        tableBody = "{\"dns\": {\"api.rdns.test\": [\"127.0.0.1\"]},"
                + " \"rpl\": {\"http://old.rdns.test\": \"http://api.rdns.test:" + second.getPort() + "\"}}";
        table.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(tableCode).setBody(tableBody);
            }
        });
        // MockWebServer.url starts the table server, and this load is the first table request
        // counted later.
        Rdns.getInstance().init(table.url("/rdns.json").toString());
    }

    Response get(Hosts hosts) throws Exception {
        Request request = new Request.Builder().url("http://app.rdns.test/a?q=1").build();
        return client.newBuilder().addInterceptor(hosts).build().newCall(request).execute();
    }

    @Test
    public void resolvesTableThenSystem() throws Exception {
        EnhancedDns dns = new EnhancedDns();
        assertEquals("[/127.0.0.1]", dns.lookup("api.rdns.test").toString());
        assertTrue(dns.lookup("localhost").get(0).isLoopbackAddress());
        // A name unknown to both the table and the system is expected to give an empty list, not
        // an exception.
        assertTrue(dns.lookup("nowhere.rdns.test").isEmpty());
    }

    @Test
    public void failedLoadKeepsTable() throws Exception {
        tableCode = 500;
        tableBody = "{}";
        Rdns.getInstance().loadRDnsFromServer();
        tableCode = 200;
        tableBody = "no json";
        Rdns.getInstance().loadRDnsFromServer();
        // Three requests: setUp, the 500 and the unparsable body; both failures leave the setUp
        // table in place.
        assertEquals(3, table.getRequestCount());
        assertEquals("/127.0.0.1", Rdns.getInstance().lookup("api.rdns.test").get(0).toString());
        assertEquals("http://api.rdns.test:" + second.getPort(), Rdns.getInstance().lookupRpl("http://old.rdns.test"));
    }

    @Test
    public void switchesToReplacedHostAndKeepsIt() throws Exception {
        // First's 500 moves the call to the second server. The next call starts at index 1, where
        // second's 500 sends it back to first.
        first.enqueue(new MockResponse().setResponseCode(500).setBody("x"));
        first.enqueue(new MockResponse().setBody("back"));
        second.enqueue(new MockResponse().setBody("ok"));
        second.enqueue(new MockResponse().setResponseCode(500));
        Hosts hosts = new Hosts();
        assertEquals("ok", get(hosts).body().string());
        assertEquals(Arrays.asList("http://localhost:" + first.getPort() + "/a?q=1",
                "http://api.rdns.test:" + second.getPort() + "/a?q=1"), seen);
        assertEquals(1, hosts.getHostIndex());
        assertEquals("http://old.rdns.test", hosts.getHost());
        // One idle connection per server, so first's failed response was closed before switching.
        assertEquals(2, client.connectionPool().idleConnectionCount());
        assertEquals("back", get(hosts).body().string());
        assertEquals(2, second.getRequestCount());
    }

    @Test
    public void whiteCodeReturnsAndBlackCodeSwitches() throws Exception {
        // 404 is on the white list, so it is returned without switching. 204 is on the black list,
        // so it switches even though it is a success code.
        first.enqueue(new MockResponse().setResponseCode(404));
        first.enqueue(new MockResponse().setResponseCode(204));
        second.enqueue(new MockResponse().setBody("ok"));
        Hosts hosts = new Hosts();
        assertEquals(404, get(hosts).code());
        assertEquals(0, hosts.getHostIndex());
        assertEquals("ok", get(hosts).body().string());
    }

    @Test
    public void noHostAnswersFailsAndReloads() throws Exception {
        first.shutdown();
        second.shutdown();
        try {
            get(new Hosts());
            fail();
        } catch (ConnectException expected) {
        }
        // Once no host can connect, the table is loaded a second time.
        assertEquals(2, table.getRequestCount());
    }

    @Test
    public void lastHostErrorReturnsAndReloads() throws Exception {
        first.enqueue(new MockResponse().setResponseCode(500));
        second.enqueue(new MockResponse().setResponseCode(503));
        Hosts hosts = new Hosts();
        assertEquals(503, get(hosts).code());
        assertEquals(0, hosts.getHostIndex());
        // The last host's 503 is returned as is, the index goes back to 0, and the table is
        // reloaded.
        assertEquals(2, table.getRequestCount());
    }
}
