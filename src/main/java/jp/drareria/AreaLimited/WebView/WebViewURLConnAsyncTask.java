/*
 * Fetches the text body of a URL on a background thread by way of an HTTP proxy, then hands the
 * text to a registered callback. The setters store the proxy host and port and a user name and
 * password. execute(url) runs doInBackground, which calls getURLs. getURLs first calls
 * proxySetting, which installs the credentials process-wide, then sends a GET through the proxy
 * with 10-second limits and reads the body as UTF-8. onPostExecute passes the result, the empty
 * string or null to the CallBackTask given to setOnCallBack.
 */
package jp.drareria.AreaLimited.WebView;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * WebView用のURLConnクラスです。
 */
final class WebViewURLConnAsyncTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = WebViewURLConnAsyncTask.class.getName();
    /**
     * These defaults stay in use unless the matching setter is called; they are read only inside
     * getURLs and proxySetting, which run on the worker thread.
     */
    private String serverAddress = "127.0.0.1"; // デフォルトはダミーアドレス。
    private String serverPort = "443";          // デフォルトはSSLポート。
    private String authName = "123";            // 認証用文字列。
    private String authPassword = "123";        // 認証用文字列。

    /**
     * コンストラクタ。
     */
    WebViewURLConnAsyncTask() {
        super();
    }

    /**
     * 接続先プロキシサーバの設定
     * @param serverAddress プロキシサーバのアドレス。
     */
    void setServerAddress(final String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * 接続先プロキシサーバの設定
     * @param serverPort プロキシサーバのポート。
     */
    void setServerPort(final String serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * 認証用文字列の設定
     * @param authName ユーザー名。
     */
    void setAuthName(final String authName) {
        this.authName = authName;
    }

    /**
     * 認証用文字列の設定
     * @param authPassword パスワード。
     */
    void setAuthPassword(final String authPassword) {
        this.authPassword = authPassword;
    }

    @Override
    protected String doInBackground(final String... params) {
        // Stays empty when a SocketTimeoutException is caught, so a timeout reaches the callback
        // as "" while ConnectException and every other exception give null.
        String result = "";

        // params[0] is the URL; calling execute with no argument throws inside this try and so
        // yields null.
        try {
            // リクエストヘッダーが特に無いため、空なのを渡す。
            final HashMap<String, String> requestHeader = new HashMap<String, String>();
            // 接続を行う。
            result = getURLs(params[0], "UTF-8", requestHeader);
        } catch (SocketTimeoutException socketTimeoutEx) {
            // ソケットタイムアウト。
            Log.d(TAG, "SocketTimeoutException例外: ", socketTimeoutEx);
        } catch (ConnectException connectEx) {
            // 何らかの原因で接続が出来ない場合。
            Log.d(TAG, "ConnectException例外: ", connectEx);
            return null;
        } catch (Exception ex) {
            // 想定しない例外。
            Log.d(TAG, "Exception例外: ", ex);
            return null;
        }

        return result;
    }

    /**
     * mCallBackTask must have been set through setOnCallBack before this runs, since a null
     * callback throws NullPointerException here.
     */
    @Override
    protected void onPostExecute(final String result) {
        // 結果通知。
        mCallBackTask.CallBack(result);
    }

    /**
     * 結果通知用インターフェース。
     */
    interface CallBackTask {
        void CallBack(String result);
    }

    private CallBackTask mCallBackTask;

    /**
     * Holds one receiver; a later call replaces the earlier one.
     */
    public void setOnCallBack(final CallBackTask callBackTask) {
        mCallBackTask = callBackTask;
    }

    /**
     * 接続先へURLリクエストを行う。
     * @param strURL 接続先URL。
     * @param strEnc 文字コード形式。(UTF-8等)
     * @param requestHeader リクエストヘッダー。(MapのKeyが項目、valueが値)
     * @return 対象URLからの返答。
     */
    private String getURLs(
        final String strURL,
        final String strEnc,
        final Map<String, String> requestHeader) throws IOException {

        // Body lines are appended with no separator, so a response "a\nb" becomes "ab". A non-200
        // status yields the empty string.
        StringBuffer returnStrBuf = new StringBuffer("");

        // プロキシ設定を行う。
        proxySetting();

        // Declared outside the try so the finally block can close whatever was opened, even when a
        // later step throws.
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        // An IOException is logged and passed on; it, NumberFormatException from parseInt and
        // IllegalArgumentException from InetSocketAddress reach doInBackground.
        try {
            // URLを設定する。
            final URL url = new URL(strURL);

            // プロキシの設定を行う。
            InetSocketAddress proxyAddress = new InetSocketAddress(serverAddress, Integer
                    .parseInt(serverPort));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);

            // 接続設定。プロキシ経由でとりあえずGetで接続。
            conn = (HttpURLConnection) url.openConnection(proxy);

            // 10秒でタイムアウト。
            conn.setConnectTimeout(10000);
            // The limits apply separately, 10 seconds to connect and 10 seconds per read;
            // exceeding either throws SocketTimeoutException, which doInBackground turns into an
            // empty result.
            conn.setReadTimeout(10000);

            // GETのみでデータを受け取る。
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);           // キャッシュを使用しない。
            conn.setDoOutput(false);            // データの出力を許可しない。
            conn.setDoInput(true);              // データの入力を許可する。

            Log.d(TAG, "url : " + conn.getURL());
            Log.d(TAG, "proxy : " + conn.usingProxy());

            // リクエストヘッダーの設定がある場合は適応する。
            if (null != requestHeader) {
                // Each map entry becomes one request header; doInBackground passes an empty map,
                // so no header is added.
                for (final String key : requestHeader.keySet()) {
                    conn.setRequestProperty(key, requestHeader.get(key));
                }
            }

            // 接続を開始する。
            conn.connect();

            final int statusCode = conn.getResponseCode();
            Log.d(TAG, "Response : " + statusCode);

            // データ取得の成否の判断
            switch (statusCode) {

                // 成功時はデータの読み出し。
                case HttpURLConnection.HTTP_OK:
                    // データの読み出し。文字コードはパラメーターから渡す。
                    is = conn.getInputStream();
                    // An unknown charset name throws UnsupportedEncodingException, an IOException,
                    // so it is logged and rethrown like a network error.
                    isr = new InputStreamReader(is, strEnc);
                    br = new BufferedReader(isr);

                    String retStr;
                    // 読み出し。
                    while (null != (retStr = br.readLine())) {
                        returnStrBuf.append(retStr);
                    }

                    break;
                // Any other status, such as 404 or 500, reads no body, so the caller gets the same
                // empty string as for an empty 200 response.
                default:
                    // NOP
                    break;
            }

        } catch (IOException ex) {
            // 例外発生時。
            Log.d(TAG, "IOException例外: " + ex);
            throw ex;
        } finally {
            // Each close failure is ignored so the remaining closes and disconnect still run;
            // closing br also closes the streams beneath it, so the later closes act on closed
            // streams.
            if (null != br) {
                try {
                    br.close();
                } catch (IOException ex) {
                    // NOP
                }
            }
            if (null != isr) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    // NOP
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // NOP
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }

        return returnStrBuf.toString();
    }

    /**
     * プロキシサーバ認証の為のオーセンティケーターの設定。
     */
    private void proxySetting() {
        // Copied into final locals for the anonymous Authenticator; a later setter call does not
        // change credentials already installed.
        final String authUser = authName;
        final String authPass = authPassword;

        // 認証名、パスワードの設定。
        Authenticator.setDefault(new Authenticator() {
                @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Returns the same user and password for every authentication request in the
                // process, whatever host asks.
                return new PasswordAuthentication(authUser, authPass.toCharArray());
            }
        });

        // These properties are process-wide; setProperty throws NullPointerException on a null
        // name or password, which doInBackground turns into null.
        final Properties systemProperties = System.getProperties();
        systemProperties.setProperty("http.proxyUser", authUser);
        systemProperties.setProperty("http.proxyPassword", authPass);
    }
}
