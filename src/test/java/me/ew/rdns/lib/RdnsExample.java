/*
 * Loads the host table from a local server, then sends two requests through a client that resolves
 * with EnhancedDns and tries two base hosts in turn. It prints each URL tried, each final status
 * with the URL that gave it, and the base host the interceptor ends on.
 */
package me.ew.rdns.lib;

import java.util.Arrays;
import java.util.List;

import me.ew.rdns.lib.dns.EnhancedDns;
import me.ew.rdns.lib.intercept.BaseHostSwitchInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** what an app writes, against the stand-in table server in stubs/; it prints, it is no test. */
@RunWith(RobolectricTestRunner.class)
public class RdnsExample {

    @Test
    public void run() throws Exception {
        Rdns.getInstance().init("http://localhost:8053/rdns.json");
        BaseHostSwitchInterceptor hosts = new BaseHostSwitchInterceptor() {
            public List<String> onAddHosts() {
                return Arrays.asList("http://localhost:8053/none", "http://old.rdns.test:8053");
            }

            public void onPreProcess(Request request) {
                System.out.println("trying " + request.url());
            }
        };
        OkHttpClient client = new OkHttpClient.Builder().dns(new EnhancedDns()).addInterceptor(hosts).build();
        // Only the path changes between calls, so the second request shows whether the host picked
        // during the first is kept.
        for (String path : Arrays.asList("/rdns.json", "/missing")) {
            Response response = client.newCall(new Request.Builder().url("http://app.rdns.test" + path).build()).execute();
            System.out.println(response.code() + " from " + response.request().url());
        }
        System.out.println("host: " + hosts.getHost());
    }
}
