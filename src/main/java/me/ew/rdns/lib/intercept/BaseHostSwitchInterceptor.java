package me.ew.rdns.lib.intercept;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomUtils;

/**
 * reset the host.
 */
public abstract class BaseHostSwitchInterceptor implements Interceptor {

    /**
     * current management host
     */
    private List<String> mHosts;
    /**
     * black code list
     */
    private List<String> blackCodeList;
    /**
     * white code list
     */
    private List<String> whiteCodeList;

    /**
     * current host index
     */
    private volatile int hostIndex = 0;

    public BaseHostSwitchInterceptor() {
        init();
    }

    /**
     * init the data.
     */
    private void init() {
        mHosts = new ArrayList<>();
        blackCodeList = addBlackCodeList();
        whiteCodeList = addWhiteCodeList();

        List<String> hosts = onAddHosts();
        if (hosts != null) {
            mHosts.addAll(hosts);
        }
        hostIndex = initServerIndex();
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder newBuilder = request.newBuilder();
        String url = request.url().toString();
        int fixedStart = url.indexOf('/', request.url().scheme().length() + 3);
        String fixedContent = "";
        if (fixedStart >= 0) {
            fixedContent = url.substring(fixedStart);
        }
        Response response = null;
        IOException error = null;
        // restart add host.
        synchronized (this) {
            if (mHosts.size() == 0) {
                List<String> hosts = onAddHosts();
                if (hosts != null) {
                    mHosts.addAll(hosts);
                }
                hostIndex = initServerIndex();
            }
        }
        int start = hostIndex;
        for (int n = 0; n < mHosts.size(); n++) {
            int i = (start + n) % mHosts.size();
            String host = mHosts.get(i);
            // A non-empty replacement from Rdns takes the host's place; either value is prefixed
            // directly to the path, so it must carry the scheme.
            String rplHost = Rdns.getInstance().lookupRpl(host);
            host = TextUtils.isEmpty(rplHost) ? host : rplHost;
            try {
                Request realRequest = newBuilder.url(host + fixedContent).build();
                onPreProcess(realRequest);
                // try the request
                Response next = chain.proceed(realRequest);
                if (response != null) {
                    response.close();
                }
                response = next;
                // Recorded before the status check, so a host that returned an error code still
                // becomes the starting index for the next call.
                hostIndex = i;
                if (response != null) {
                    int responseCode = response.code();
                    // This part of the code is whether the server configured
                    // is a problem, and if there is a problem,
                    // it will switch to the next configuration server
                    // to re-request the address.
                    //
                    // 此部分代码为 当前配置的服务器如果有问题，那么请切换下一服务器配置，重新请求地址
                    if (!((responseCode >= 400 && responseCode <= 600)
                            || (blackCodeList != null && blackCodeList.contains(String.valueOf(responseCode))))
                            || (whiteCodeList != null && whiteCodeList.contains(String.valueOf(responseCode)))) {
                        break;
                    } else if (n == mHosts.size() - 1) {
                        if (((responseCode >= 400 && responseCode <= 600)
                                || (blackCodeList != null && blackCodeList.contains(String.valueOf(responseCode))))) {
                            hostIndex = initServerIndex();
                            // 重新加载一遍
                            Rdns.getInstance().loadRDnsFromServer();
                        }
                    }
                }

            } catch (IOException e) {
                // A transport failure on one host is kept so the loop tries the next one.
                error = e;
                e.printStackTrace();
            }
        }
        // Null only when there were no hosts or every attempt threw.
        if (response == null) {
            hostIndex = initServerIndex();
            // 重新加载一遍
            Rdns.getInstance().loadRDnsFromServer();
            throw (ConnectException) new ConnectException().initCause(error);
        }
        return response;
    }

    /**
     * add black code list.
     *
     * @return black code list.
     */
    public List<String> addBlackCodeList() {
        return null;
    }

    /**
     * add white code list.
     *
     * @return white code list
     */
    public List<String> addWhiteCodeList() {
        return null;
    }

    /**
     * add active hosts.
     *
     * @return collect list of hosts
     */
    public abstract List<String> onAddHosts();

    /**
     * callback the request.
     * you can set header or body info.
     *
     * @param request request
     */
    public abstract void onPreProcess(Request request);

    /**
     * current access host
     *
     * @return host
     */
    public final String getHost() {
        try {
            // Returns null when the list is empty or the index is out of range.
            return mHosts.get(hostIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * current host index
     *
     * @return index of host
     */
    public final int getHostIndex() {
        return hostIndex;
    }

    /**
     * random index of server
     *
     * @return true or false
     */
    public boolean randomServerIndex() {
        return false;
    }

    /**
     * init a server index
     *
     * @return server index
     */
    private int initServerIndex() {
        // With an empty list this still returns 0, since RandomUtils.nextInt(0, 0) yields 0.
        return randomServerIndex() ? RandomUtils.nextInt(0, mHosts.size()) : 0;
    }
}
