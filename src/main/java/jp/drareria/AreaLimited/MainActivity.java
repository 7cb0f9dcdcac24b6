/*
 * Hosts the web view and top bar fragments and runs BLE scanning while the activity is visible. On
 * Android 6.0 and later it requests fine location; a grant starts scanning and a denial finishes
 * the activity. onStart starts scanning when Bluetooth is enabled, or asks the user to enable it,
 * and a successful result starts scanning too. onStop and onDestroy stop the scan. The back key
 * navigates the web view back instead of leaving.
 */
package jp.drareria.AreaLimited;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import jp.drareria.AreaLimited.BLEscanner.BLEScan;
import jp.drareria.AreaLimited.WebView.WebViewFragment;
import jp.drareria.AreaLimited.WebView.WebViewTopBarFragment;
import jp.drareria.device.BLEScanner;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * 位置情報パーミッションが許可されているか
     */
    private boolean mHasLocationPermission = false;

    /**
     * The REQUEST_FINE_LOCATION permission request code to compare.
     */
    private final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 0x000B;

    /**
     * The request code for enabling Bluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 1000;

    private BLEScan mBLEScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SplashThemeをセット
        setTheme(R.style.SplashTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and adding again would duplicate them.
        if( savedInstanceState == null )
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_webview, new WebViewFragment(), "frameWebView")
                    .add(R.id.topBarCustom, new WebViewTopBarFragment(), "topBarCustom")
                    .commit();
        }
        // BLEScan stores the application context rather than this activity.
        mBLEScan = new BLEScan(getApplicationContext());
        // Must follow the creation of mBLEScan, because a grant in onRequestPermissionsResult
        // calls startBLEScanSupport.
        permissions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // False covers both an unsupported device and a disabled adapter; in the disabled case the
        // enable request is already launched, and onActivityResult starts the scan on RESULT_OK.
        if (getBluetoothState()) {
            startBLEScanSupport();
        }
    }

    @Override
    protected void onStop() {
        // Stopping before super.onStop ends the scan and its scheduled tasks whenever the activity
        // leaves the screen.
        stopBLEScanSupport();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Called again after onStop; on this second call both executors are already shut down, so
        // it mostly repeats the shutdown.
        stopBLEScanSupport();
        super.onDestroy();
    }

    /**
     * 許可ダイアログにおいて、許可、拒否を選択した時に呼ばれる。
     * @param requestCode 決められた数字（REQUEST_ACCESS_FINE_LOCATION_PERMISSION）
     * @param permissions 許可を求めたパーミッション
     * @param grantResults パーミッションの許可/不許可
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            // A denial, or an interrupted request with no results, closes the activity; a grant
            // starts scanning at once.
            case REQUEST_ACCESS_FINE_LOCATION_PERMISSION: {
                // 許可された場合
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // パーミッション取得済み
                    mHasLocationPermission = true;
                    // If onStart already started scanning, startBLEScan stops the running scan and
                    // replaces the restart task, so only one scan runs.
                    startBLEScanSupport();
                }
                // 許可されなかった場合
                else {
                    // 不許可をログに残す
                    Log.e(TAG, "no permission");
                    // 拒否された場合終了
                    finish();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 戻るボタンを押下した場合の処理(WebViewのページを戻す)
     *
     * @param keyCode キーコード
     * @param event イベント
     * @return 戻るボタンはfalse、それ以外はsuper.onKeyDown(keyCode, event)
     */
    @Override
    public boolean onKeyDown(final int keyCode,final  KeyEvent event) {
        switch ( keyCode ){
            case KeyEvent.KEYCODE_BACK:
                // Uses the tag given to the web view fragment in onCreate; nothing happens if it
                // is absent or of another type.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("frameWebView");
                if( fragment != null && fragment instanceof WebViewFragment) {
                    WebViewFragment webViewFragment = (WebViewFragment) fragment;
                    webViewFragment.goBackPage();
                }
                // Returning without calling super keeps the back key from reaching the activity's
                // default back handling, so back only navigates the web view.
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * アクティビティ起動後、結果が取り出される際に呼び出される。
     *
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data データの受け取り
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A cancelled request only logs; scanning is retried the next time onStart runs.
                if (resultCode == RESULT_CANCELED) {
                    Log.i(TAG,"BluetoothデバイスがOFFです。");
                } else if (resultCode == RESULT_OK) {
                    startBLEScanSupport();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BLEスキャン開始処理
     */
    private void startBLEScanSupport() {
        // BLEスキャン開始
        mBLEScan.startBLEScan();
        Log.d(TAG,"--------------- START ---------------");
    }

    /**
     * BLEスキャン終了処理
     */
    private void stopBLEScanSupport() {
        // BLEスキャン終了
        mBLEScan.stopBLEScan();
        Log.d(TAG,"--------------- STOP ---------------");
    }

    /**
     * BLE有効判定
     *
     * @return 有効か否か
     */
    private boolean getBluetoothState() {
        BLEScanner.BluetoothState bleState = mBLEScan.getBluetoothState();
        // An unsupported device gets no prompt and no scan.
        if (bleState.equals(BLEScanner.BluetoothState.NotSupported)) {
            Log.i(TAG,"端末がBluetoothをサポートしていません。");
            return false;
        }
        if (bleState.equals(BLEScanner.BluetoothState.disabled)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    /**
     * パーミッション要求処理
     */
    private void permissions() {
        // Runtime location permission exists only from Android 6.0; below that, or when already
        // granted, the flag is set without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
            // パーミッション要求
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION_PERMISSION);
        } else {
            mHasLocationPermission = true;
        }
    }
}
