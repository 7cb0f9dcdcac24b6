/*
 * Holds a single shared instance with a base URL, a trigger URL and a JSON object of URLs, read
 * and written through package-private accessors.
 */
package jp.drareria.AreaLimited.WebView;

import org.json.JSONObject;

/**
 * URL情報管理クラス(共有インスタンス)
 */
final class URLCollection {
    private static URLCollection mURLCollection = new URLCollection();

    private String mBaseURL;
    private String mTriggerURL;
    private JSONObject mUrlJson;

    private URLCollection(){
        // The fields start as empty strings and an empty JSON object, so the getters return
        // non-null values until a setter stores null.
        mBaseURL = "";
        mTriggerURL = "";
        mUrlJson = new JSONObject();
    }

    public static URLCollection getURLDataManagerInstance(){
        return mURLCollection;
    }

    synchronized String getBaseURL(){
        return mBaseURL;
    }

    void setBaseURL(String baseURL){
        mBaseURL = baseURL;
    }

    synchronized String getTriggerURL(){
        return mTriggerURL;
    }

    void setTriggerURL(String triggerURL){
        mTriggerURL = triggerURL;
    }

    synchronized JSONObject getUrlJson(String key){
        return mUrlJson;
    }

    void setUrlJson(JSONObject urlJson){
        mUrlJson = urlJson;
    }

}
