package me.ew.rdns.lib;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the table loaded from the server: "dns" maps host names to addresses, "rpl" hosts to their replacements.
 */
public class Rdns {

    private static final Rdns INSTANCE = new Rdns();

    private final OkHttpClient client = new OkHttpClient();
    private volatile String serverUrl;
    private volatile JSONObject table = new JSONObject();

    public static Rdns getInstance() {
        return INSTANCE;
    }

    /**
     * set the table's url and load it.
     */
    public void init(String serverUrl) {
        this.serverUrl = serverUrl;
        loadRDnsFromServer();
    }

    /**
     * load the table; on any failure the last table stays.
     */
    public void loadRDnsFromServer() {
        try (Response response = client.newCall(new Request.Builder().url(serverUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("http " + response.code());
            }
            table = new JSONObject(response.body().string());
        } catch (Exception e) {
            Log.e("rdns", "rdns table load error: " + e);
        }
    }

    /**
     * addresses of a host name; UnknownHostException when the table has none.
     */
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        JSONObject dns = table.optJSONObject("dns");
        JSONArray ips = dns == null ? null : dns.optJSONArray(hostname);
        if (ips == null || ips.length() == 0) {
            throw new UnknownHostException(hostname);
        }
        List<InetAddress> addresses = new ArrayList<>();
        for (int i = 0; i < ips.length(); i++) {
            addresses.add(InetAddress.getByName(ips.optString(i)));
        }
        return addresses;
    }

    /**
     * the host that takes this one's place, or null.
     */
    public String lookupRpl(String host) {
        JSONObject rpl = table.optJSONObject("rpl");
        return rpl == null ? null : rpl.optString(host, null);
    }
}
