/*
 * Resolves host names for OkHttp by asking the Rdns singleton first and falling back to the
 * platform's system resolver.
 */
package me.ew.rdns.lib.dns;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Dns;

public class EnhancedDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            return Rdns.getInstance().lookup(hostname);
        } catch (Exception e) {
            // Any exception from Rdns, not only UnknownHostException, sends the lookup to the
            // system resolver.
            return lookup2(hostname);
        }
    }

    public List<InetAddress> lookup2(String hostname) throws UnknownHostException {
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            Log.e("rdns", "system default dns resolver error");
        }
        // A failed system lookup is logged and returns an empty list instead of throwing.
        return new ArrayList<>();
    }
}
