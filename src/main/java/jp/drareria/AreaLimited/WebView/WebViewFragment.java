/*
 * Shows a web page in a WebView that follows the Bluetooth beacon currently reported by BLEScan,
 * with addresses supplied by a dispatcher server reached through a fixed proxy. onStart starts a
 * single-thread scheduler whose task posts updateWebView to the WebView every 100 ms.
 * updateWebView reads the page state and, through WebViewURLConnAsyncTask, asks the dispatcher
 * either for the base and trigger URLs or for the URL tied to the current beacon. Answers are
 * stored in the shared URLCollection and loaded into the WebView, and failures replace the page
 * with a full-width error image. The WebViewClient set in initWebView hands PDF, intent and market
 * links to other apps and answers HTTP auth with the beacon info.
 */
package jp.drareria.AreaLimited.WebView;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.drareria.AreaLimited.BLEscanner.BLEScan;
import jp.drareria.AreaLimited.Preferences.UUIDPreferences;
import jp.drareria.AreaLimited.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * エリア制限Webシステム メイン画面用 Fragmentモジュール.
 */
public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = WebViewFragment.class.getName();

	// The setting arealimited.server points the proxy and the dispatcher at another machine.
	private static final String PROXY_SERVER_ADDRESS = System.getProperty("arealimited.server", "203.0.113.10");
	/**
	 * Used both for the process-wide proxy properties in onCreate and for every dispatcher request
	 * in addAsyncTaskProxySettings.
	 */
	private static final String PROXY_SERVER_PORT = "9080";

    /**
     * JSON keys read from the dispatcher's base-list answer in requestGETBaseURLList.
     */
    private static final String BASE_URL = "baseUrl";
	/**
	 * The request kind and, for beacon lookups, a beacons query parameter are appended to this
	 * prefix before each request.
	 */
	private static final String DISPATCHER_URL = "http://" + PROXY_SERVER_ADDRESS + ":8080/AreaLimitedManager/S/beacon/";
	private static final String TRIGGER_URL = "triggerUrl";

	/**
	 * Milliseconds between scheduler ticks, so updateWebView is attempted about ten times a
	 * second.
	 */
	private static final long UPDATE_INTERVAL = 100L;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private WebView mWebView;
	private ImageButton mButton;
	private ImageView mImageView;
	
	/**
	 * Replaced in each onStart, and stopped by onStop or when a dispatcher request returns null.
	 */
	private ScheduledExecutorService mUpdateWebViewExecuter;
	private URLCollection mUrlCollection;
	/**
	 * Doubles as the in-flight marker: while it is non-null and not cancelled, both request
	 * methods return without starting another request.
	 */
	private WebViewURLConnAsyncTask mWebViewUrlConnAsyncTask = null;
	
	//ユーザ認証用
	private String mUserName = "name";
	private String mPassword = "pass";
	
	/**
	 * Set when a main-frame 407 arrives while a beacon is known; the next tick then reloads the
	 * page instead of asking the dispatcher.
	 */
	private boolean isPageLoaded;
	/**
	 * Set only by loadErrorPage and cleared on navigation, so the callbacks do not reload the
	 * error page on every tick.
	 */
	private boolean isErrorPageLoaded = false;

	/**
	 * Runs on the scheduler thread, so it posts the work to the WebView's thread; the catch shows
	 * the error page instead of letting an exception escape the posted task.
	 */
	private Runnable updateWebViewBeacon = new Runnable() {
		
		@Override
		public void run() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					try {
						updateWebView();
					}
					catch (Exception e) {
						Log.e(TAG, "サイト更新中のエラー",e);
						loadErrorPage(mWebView);
					}
				}
			});
			
		}
	};

	/**
	 * 生成時に呼び出される
	 */
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// These are process-wide system properties, so they stay set after this fragment is gone.
		Properties properties = System.getProperties();
		properties.setProperty("proxySet", "true");
		properties.setProperty("proxyHost", PROXY_SERVER_ADDRESS);
		properties.setProperty("proxyPort", PROXY_SERVER_PORT);
	}
	
	/**
	 * 表示時に呼び出される
	 */
    @Nullable
	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
		
    	mWebView = view.findViewById(R.id.webViewCustom);
    	
        // The third argument is still null here; initWebView looks the refresh layout up itself
        // and stores it in the field.
        initWebView(view, mWebView, mSwipeRefreshLayout);
    }
	
	/**
	 * activityがOPENするときに起こるステータス.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mUrlCollection = URLCollection.getURLDataManagerInstance();
		
		// Stops a scheduler left from an earlier start so two never tick at once.
		if (mUpdateWebViewExecuter != null && !mUpdateWebViewExecuter.isShutdown())
			mUpdateWebViewExecuter.shutdownNow();

		
		mUpdateWebViewExecuter = Executors.newSingleThreadScheduledExecutor();
		// Initial delay 0 makes the first check run immediately.
		mUpdateWebViewExecuter.scheduleAtFixedRate(updateWebViewBeacon, 0L, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
		
		mWebView = getActivity().findViewById(R.id.webViewCustom);
		
		mButton = getActivity().findViewById(R.id.imageButtonBack);
		mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                	isErrorPageLoaded = false;
                    mWebView.goBack();
                }
                Log.d(TAG,"Back to " + mWebView.getOriginalUrl() + " - " + mWebView.getUrl());
            }
        });
		
		mImageView = getActivity().findViewById(R.id.imageViewLogo);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On the blank page the logo reloads; on any other page it returns to the stored
				// base URL.
				if (mWebView.getUrl().equals("about:blank")){
					isErrorPageLoaded = false;
					mWebView.reload();
				}
				else {
					isErrorPageLoaded = false;
					mWebView.loadUrl(mUrlCollection.getBaseURL());
				}
			}
		});
		Log.d(TAG,"--------------- Fragment Start ---------------");
	}
	
	@Override
	public void onStop() {
		// The scheduler is stopped first, waiting up to two seconds, so no new request starts
		// after the running one is cancelled.
		stopExecuter();
		if (mWebViewUrlConnAsyncTask != null && !mWebViewUrlConnAsyncTask.isCancelled())
			mWebViewUrlConnAsyncTask.cancel(true);
		Log.d(TAG,"--------------- Fragment Stop ---------------");
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * SwipeRefreshLayout.OnRefreshListener
	 * SwipeRefreshLayoutのonRefreshイベント処理
	 */
	@Override
	public void onRefresh() {
		mWebView.reload();
	}
	
	/**
	 * activity Buttonクリック処理
	 * アプリボタンまたはソフトボタンが押された時のイベント処理
	 */
	public void goBackPage() {
		if (mWebView.canGoBack()) {
        	isErrorPageLoaded = false;
            mWebView.goBack();
        }
	}

	private void loadBlankPage(WebView webView) {
		// Shown at start-up and when a 407 arrives with no beacon known.
		webView.loadDataWithBaseURL(": about:blank", "", "text/html", "utf-8", null);
	}

	private void loadBaseUrl(WebView webView) {
		String baseUrl = mUrlCollection.getBaseURL();
		// Skips when no base URL has been received yet or it is already shown, so repeated
		// dispatcher answers do not reload the same page.
		if (baseUrl == null || baseUrl.equals(""))
			return;
		if (webView.getUrl().equals(baseUrl))
			return;
		webView.loadUrl(baseUrl);
	}

	private void stopExecuter() {
		if (mUpdateWebViewExecuter != null && !mUpdateWebViewExecuter.isShutdown()) {
			try {
				// shutdown lets a running tick finish; if the wait is interrupted, shutdownNow
				// interrupts it instead.
				mUpdateWebViewExecuter.shutdown();
				mUpdateWebViewExecuter.awaitTermination(2000L,TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				mUpdateWebViewExecuter.shutdownNow();
			}
		}
	}

	/**
	 * WebViewとレイアウトクラスの設定及び初期化
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(@NonNull View view, WebView webView, SwipeRefreshLayout swipeRefreshLayout) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				// Ends the pull-to-refresh spinner started by onRefresh once the page is done.
				if(mSwipeRefreshLayout.isRefreshing()){
					mSwipeRefreshLayout.setRefreshing(false);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Log.d(TAG,"onReceivedHttpAuthRequest");
				// The current beacon info is sent as both user name and password, then the page is
				// reloaded.
				mUserName = BLEScan.getCurrentBeaconInfo();
				mPassword = mUserName;
				handler.proceed(mUserName, mPassword);
				webView.reload();
			}

			@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest
					request) {
				Log.d(TAG,"shouldOverrideUrlLoading " + request.getUrl());

				// Only connected Wi-Fi or mobile networks count; without one the error page is
				// shown and the WebView is left to handle the URL.
				if(!haveNetworkConnection()){
					loadErrorPage(view);
					return false;
				}
				else {
					isErrorPageLoaded = false;
				}

				// The lowercased scheme-specific part must end in .pdf; for example
				// "//host/doc.PDF" matches, while "//host/doc.pdf?x=1" does not because the query
				// is included.
				if (request.getUrl().getSchemeSpecificPart().toLowerCase().endsWith(".pdf")) {
					// PDF を外部アプリで開く

					Log.d(TAG, "PDF files");
					stopLoad();
					loadIntentToStandardBrowser(request.getUrl().toString());
					// Returning true keeps the WebView from loading the URL itself after another
					// app was asked to open it.
					return true;
				} else if (request.getUrl().getScheme().toLowerCase().equals("intent")) {
					// Intent URL リクエストを解析してアプリ起動する

					Log.d(TAG, "intent");
					stopLoad();
					loadApplicationIntentRequest(request);
					return true;
				} else if (request.getUrl().getScheme().toLowerCase().equals("market")) {
					// Google Play (Standard Browser) アプリでアプリ詳細ページを開く

					Log.d(TAG, "market");
					stopLoad();
					loadIntentToStandardBrowser(request.getUrl().toString());
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Intent URL を解析してアプリを起動.
			 * @param request WebViewリクエスト
			 */
			private void loadApplicationIntentRequest(WebResourceRequest request) {
				// For a fragment such as "Intent;package=a.b;end", parts[0] "Intent" passes the
				// check, "package=a.b" yields package → a.b, and "end" has no "=" so it is
				// skipped.
				Map<String, String> extras = new ConcurrentHashMap<>();
				String fragment = request.getUrl().getFragment();
				if (fragment == null) {
					// フラグメントが存在しない
					return;
				}
				String[] parts = fragment.split(";");
				if (!parts[0].toLowerCase().equals("intent")) {
					// Intent URL ではない
					return;
				}

				// Intent URL を解析
				for (String part : parts) {
					if (part.contains("=")) {
						// The limit -1 keeps trailing empty values, so "x=" maps x to "" instead
						// of leaving no second element; text after a second "=" is dropped.
						extras.put(part.split("=", -1)[0], part.split("=", -1)[1]);
					}
				}

				// Intent 生成
				if (extras.get("package") == null) {
					// インテントに起動するアプリケーションのパッケージ名が指定されていない
					return;
				}
				// An installed package opens through its launch intent; otherwise its store
				// details page is opened.
				Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(extras.get("package"));
				if (intent == null) {
					// パッケージ名に対応するアプリケーションがインストールされていない場合に
					// Google Play (Standard Browser) アプリからマーケットを開く
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + extras.get("package")));
				}

				// 処理
				startNewIntent(intent);
			}

			/**
			 * Standard Browser 連携で URL をオープン.
			 * @param url URL
			 */
			private void loadIntentToStandardBrowser(String url) {

				if (url == null || url.equals("")) {
					// URL が存在しない
					return;
				}

				// Standard Browser インテント発行 (ACTION_VIEW)
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				// 処理
				startNewIntent(intent);
			}

			/**
			 * インテントを別アプリとして開く.
			 * @param intent インテント
			 */
			private void startNewIntent(Intent intent) {

				if (intent == null) {
					// インテントが null
					return;
				}

				try {
					// インテントを発行
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// No app handles the intent; the failure is only logged and loading is
					// stopped.
					Log.e(TAG, "例外: " + e);
					stopLoad();
				}
			}
			
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError err){
				Log.e(TAG, "onReceivedSslError: " + err);
                // The superclass default cancels the load, so pages with certificate errors are
                // not shown.
                super.onReceivedSslError(view, handler, err);
            }

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

				Log.e(TAG,request.getUrl() + ": HTTP " + errorResponse.getStatusCode());
				// Only main-frame 407 responses matter: with a beacon known the page is flagged
				// for reload on the next tick, otherwise a blank page is shown.
				if(request.isForMainFrame()) {
					// プロキシ認証エラー
					if (errorResponse.getStatusCode() == 407){
						Log.e(TAG, "HttpError = 407: " + view.getUrl() + " - " + request.getUrl().toString());
						if (!BLEScan.getCurrentBeaconInfo().equals(""))
							isPageLoaded = true;
						else
							loadBlankPage(webView);
					}
				}
				super.onReceivedHttpError(view, request, errorResponse);
			}
			
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			    Log.e(TAG,"onReceivedError21: " + error.toString());
				// Any error reported here replaces the page with the error image, which waits for
				// a running load to finish first.
				loadErrorPage(view);
			    super.onReceivedError(view, request, error);
			}

			// Errors from stopLoading are logged so a redirect to another app still proceeds.
			private void stopLoad() {
				try {
					webView.stopLoading();
				}
				catch (Exception e)
				{
					Log.e(TAG,"サイト遷移停止中のエラー",e);
				}
			}
		});
        webView.getSettings().setJavaScriptEnabled(true);
        // With caching off and stored data cleared, every page is fetched anew rather than taken
        // from earlier sessions.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);

        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        webView.clearCache(true);
        webView.clearSslPreferences();
        webView.clearHistory();
        webView.clearFormData();
        WebView.clearClientCertPreferences(null);

        loadBlankPage(webView);
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        isPageLoaded = false;

        // Looked up after the client is installed but before any page can finish, so
        // onPageFinished finds the field set.
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
	}

	/**
	 * 更新処理後Webサイトの状態のチェック
	 */
	private void updateWebView() {
		String triggerURL = mUrlCollection.getTriggerURL();
		// A load in progress (progress 1 to 99) is left alone; the checks below run only once it
		// is idle.
		if(mWebView.getProgress() > 0 && mWebView.getProgress() < 100){
			return;
		}
		if(isPageLoaded)
		{
			mWebView.reload();
			isPageLoaded = false;
		}
		else if(triggerURL == null){
			requestGETBaseURLList();
		}
		else if(mWebView.getUrl().equals("about:blank")){
			requestGETBaseURLList();
		}
		else if(!triggerURL.equals("") && mWebView.getUrl().equals(triggerURL)) {
			requestGETBeaconURL();
		}
		else {
			isErrorPageLoaded = false;
		}
	}
	
	private void requestGETBaseURLList() {
		if(mWebViewUrlConnAsyncTask != null && !mWebViewUrlConnAsyncTask.isCancelled()) //タスク中ならSKIP
			return;
		
		mWebViewUrlConnAsyncTask = new WebViewURLConnAsyncTask();
		mWebViewUrlConnAsyncTask.setOnCallBack(new WebViewURLConnAsyncTask.CallBackTask(){
			
			@Override
			public void CallBack(String result) {
				// A null result ends polling: the error page is shown once and the scheduler stops
				// until the next onStart.
				if (result == null){
					Log.e(TAG, "例外: ");
					if(isErrorPageLoaded == false)
						loadErrorPage(mWebView);
					stopExecuter();
				}
				else if(result.equals("") || result.equals("[]")){
					Log.d(TAG, "URL情報なし: " + result);
					if(!isErrorPageLoaded)
						loadErrorPage(mWebView);
				}
				else {
					Log.d(TAG,"レスポンス: " + result);
					isErrorPageLoaded = false;
					try {
						JSONObject jsonObj = new JSONObject(result);
						// If triggerUrl is missing, the base URL is already stored when the
						// JSONException is thrown, and nothing is loaded.
						mUrlCollection.setBaseURL(jsonObj.getString(BASE_URL));
						mUrlCollection.setTriggerURL(jsonObj.getString(TRIGGER_URL));
						loadBaseUrl(mWebView);

					} catch (JSONException e) {
						Log.d(TAG, e.toString());
					}
				}
				// Clearing the marker lets the next tick start a new request.
				mWebViewUrlConnAsyncTask.cancel(true);
				mWebViewUrlConnAsyncTask = null;
			}
		});
		addAsyncTaskProxySettings();
		mWebViewUrlConnAsyncTask.execute(DISPATCHER_URL + "0000");
	}
	
	/**
	 * ビーコン情報からJSONURLリストを取得し、ブラウザURLを表示
	 */
	private void requestGETBeaconURL() {
		if(mWebViewUrlConnAsyncTask != null && !mWebViewUrlConnAsyncTask.isCancelled()) //タスク中ならSKIP
			return;
		
		final String beaconData = BLEScan.getCurrentBeaconInfo();
		// Without a current beacon no lookup is made and the page stays as it is.
		if(beaconData == null || beaconData.equals("")){
			Log.e(TAG,"有効なビーコンがない");
			return;
		}
		
		// The signal strength is read when the request is made and compared when its answer
		// arrives.
		final int beaconRSSI = BLEScan.getCurrentBeaconRSSI(beaconData);
		
		mWebViewUrlConnAsyncTask = new WebViewURLConnAsyncTask();
		mWebViewUrlConnAsyncTask.setOnCallBack(new WebViewURLConnAsyncTask.CallBackTask(){
			
			@Override
			public void CallBack(String result) {
				if (result == null){
					Log.e(TAG, "例外: ");
					if (isErrorPageLoaded == false)
						loadErrorPage(mWebView);
					stopExecuter();
				}
				else if(result.equals("")){
					Log.d(TAG, "URL情報なし: " + result);
					if(!isErrorPageLoaded)
						loadErrorPage(mWebView);
				}
				else if(result.equals("[]")){
					// An empty array means the dispatcher has no URL for this beacon, so the
					// beacon is dropped from BLEScan and no error page is shown.
					BLEScan.deleteBeaconInfo(beaconData);
					Log.d(TAG, "URL情報なし: " + result);
				}
				else {
					Log.d(TAG,"レスポンス: " + result);
					try {
						JSONArray jsonArray = new JSONArray(result);
						// An empty array in another form, such as "[ ]", clears the marker and
						// returns early.
						if(jsonArray.length() == 0) {
							mWebViewUrlConnAsyncTask = null;
							return;
						}

						// Only the first entry is used and stored in URLCollection.
						JSONObject urlJsonObj = (JSONObject) jsonArray.get(0);
						mUrlCollection.setUrlJson(urlJsonObj);
						Log.d(TAG,"urlを表示: " + urlJsonObj.getString("url"));
						Log.d(TAG,"RSSI表示: " + beaconRSSI);
						// The page opens only if the beacon is strong enough: with limitRssi -70,
						// an RSSI of -65 loads it, while -80 leaves the current page.
						if(urlJsonObj.getInt("limitRssi") <= beaconRSSI) {
							String app_id = UUIDPreferences.loadUUIDPreferences(getContext());
							Log.d(TAG,"App UUID: " + app_id);
							// The app's stored UUID is appended as the uuid query parameter.
							mWebView.loadUrl(urlJsonObj.getString("url") + "?uuid=" + app_id);
						}

					} catch (JSONException e) {
						Log.d(TAG, e.toString());
					}
				}
				
				mWebViewUrlConnAsyncTask.cancel(true);
				mWebViewUrlConnAsyncTask = null;
			}
		});
		addAsyncTaskProxySettings();
		mWebViewUrlConnAsyncTask.execute(DISPATCHER_URL + "0001" + "?beacons=" + beaconData);
	}
	
	
	private void addAsyncTaskProxySettings() {
        // Requests use the same proxy host and port as the system properties and the same
        // beacon-based credentials as the auth handler.
        mWebViewUrlConnAsyncTask.setServerAddress(PROXY_SERVER_ADDRESS);
        mWebViewUrlConnAsyncTask.setServerPort(PROXY_SERVER_PORT);
		mUserName = BLEScan.getCurrentBeaconInfo();
		mPassword = mUserName;
        mWebViewUrlConnAsyncTask.setAuthName(mUserName);
        mWebViewUrlConnAsyncTask.setAuthPassword(mPassword);
	}

	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Other network types are ignored, so a device connected only through them is treated as
		// offline.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	private void loadErrorPage(final WebView view) {
		if(view == null)
			return;
		// While a load runs, this retries every 100 ms on the main thread until the WebView is
		// idle.
		if(view.getProgress() > 0 && view.getProgress() < 100) {
			// 読み込み中は完了を待って再試行
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					loadErrorPage(view);
				}
			}, 100);
		}
		else {
			// Clearing history keeps the back button from returning to the failed page.
			view.clearHistory();
			isErrorPageLoaded = true;
			final String errorText = "<html><body style='padding:0px;margin:0px;overflow: hidden;'><img src='error.png' style='width:100%;padding:0px;margin:0px;' /></body>";
			// The base URL points at the app's drawable resources so the relative error.png in the
			// markup resolves to the bundled image.
			view.loadDataWithBaseURL("file:///android_res/drawable/", errorText, "text/html", "UTF-8", null);
			view.invalidate();
		}
	}
}
