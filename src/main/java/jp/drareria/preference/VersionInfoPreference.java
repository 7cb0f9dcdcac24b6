/*
 * Shows the app's own version name as the summary of a preference.
 */
package jp.drareria.preference;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.Preference;
import android.util.AttributeSet;

public class VersionInfoPreference extends Preference {

	private static final String TAG = VersionInfoPreference.class.getName();
	
	public VersionInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When the package lookup fails the summary is set to null, and when there is no package
		// manager it is left unchanged.
		final PackageManager packageManager = context.getPackageManager();
		if (null != packageManager) {
			String summary = null;
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				summary = packageInfo.versionName;
			} catch (NameNotFoundException e) {
			}
			setSummary(summary);
		}
	}

}
