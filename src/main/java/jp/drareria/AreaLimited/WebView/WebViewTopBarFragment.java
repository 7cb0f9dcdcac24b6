/*
 * Inflates the fragment_topbar layout as this fragment's view, with attachToRoot false because the
 * fragment manager adds the returned view to the container itself; the fragment keeps no state or
 * listeners of its own.
 */
package jp.drareria.AreaLimited.WebView;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.drareria.AreaLimited.R;

/**
 * エリア制限Webシステム トップバー用 Fragmentモジュール.
 * 戻るボタンとロゴの処理はWebViewFragmentが設定する.
 */
public class WebViewTopBarFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topbar, container, false);
    }
}
