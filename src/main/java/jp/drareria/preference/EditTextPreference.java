/*
 * Shows a text preference's current value as its summary, with every character replaced by an
 * asterisk when the edit field's input type has the password variation bit set. The summary is
 * refreshed once the initial value is set, and again after the dialog closes with a positive
 * result while persisting is on. For edit fields whose input type has the number class bit set,
 * the persisted value is read as an int and turned into a string, falling back to a plain string
 * read if that fails.
 */
package jp.drareria.preference;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * パスワードのときに伏字を生成するためのextend
 */
public class EditTextPreference extends android.preference.EditTextPreference {

	/** ログ用TAG */
	private static final String TAG = EditTextPreference.class.getName();

	public EditTextPreference(Context context) {
		super(context);
	}

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	private void updateSummary() {
        // The regex "." turns each character into "*", so "abc" shows as "***".
        if ((getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) {
        	setSummary(getText().replaceAll(".", "*"));
        } else {
            setSummary(getText());
        }
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		updateSummary();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog, or one whose value is not persisted, leaves the summary as it was.
		if (!positiveResult || !shouldPersist()) {
            return;
        }
		updateSummary();
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
        if ((getEditText().getInputType()& InputType.TYPE_CLASS_NUMBER) > 0) {
            try {
            	int defInt = 0;
            	try {
            		// A null or empty default keeps 0, and "12" becomes 12.
            		if (defaultReturnValue != null && 0 < defaultReturnValue.length()) {
            			defInt = Integer.parseInt(defaultReturnValue);
            		}
        		} catch (Exception e) {
        			Log.w(TAG, "", e);
        		}
                // If the stored value is not an int, getPersistedInt throws, so the outer catch
                // lets the code fall through to the string read.
                return String.valueOf(getPersistedInt(defInt));
            } catch (Exception e) {
            	Log.w(TAG, "intでの取得に失敗しました。");
            }
        }
    	return super.getPersistedString(defaultReturnValue);
	}


}
