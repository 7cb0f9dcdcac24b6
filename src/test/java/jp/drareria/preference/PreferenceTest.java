/*
 * Checks this package's EditTextPreference and VersionInfoPreference on a settings screen. The
 * summary masks password text with one asterisk per character and shows other text as stored. The
 * dialog saves only when confirmed, an int stored under the key is read back as text, and the
 * version summary is the version name.
 */
package jp.drareria.preference;

import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An EditTextPreference for this key and input type, put on a screen as a settings page does. */
    private EditTextPreference edit(String key, int inputType) {
        EditTextPreference preference = new EditTextPreference(context);
        preference.setKey(key);
        preference.getEditText().setInputType(inputType);
        // PreferenceManager's constructor is reached through reflection. Adding the preference to
        // a screen attaches it, and the expected summaries show that the stored value is loaded at
        // that point.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, context));
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        screen.addPreference(preference);
        return preference;
    }

    @Test
    public void passwordsAreMaskedAndOtherTextShowsAsIs() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("password", "abc1").putString("name", "abc1").commit();
        EditTextPreference password = edit("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // "abc1" has four characters, hence four asterisks.
        assertEquals("****", password.getSummary());
        assertEquals("abc1", edit("name", InputType.TYPE_CLASS_TEXT).getSummary());

        password.getEditText().setText("secret");
        // Closing without confirming discards "secret", so the summary keeps the old mask.
        password.onDialogClosed(false);
        assertEquals("****", password.getSummary());
        password.onDialogClosed(true);
        // Confirming saves the text: six characters give six asterisks, and the stored value is
        // the plain text.
        assertEquals("******", password.getSummary());
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(context).getString("password", null));
    }

    @Test
    public void aNumberStoredAsIntIsReadBack() {
        // Stored with putInt, so a getString read would throw ClassCastException; the expected
        // "3000" shows that the preference reads the int back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("interval", 3000).commit();
        EditTextPreference interval = edit("interval", InputType.TYPE_CLASS_NUMBER);
        assertEquals("3000", interval.getText());
        assertEquals("3000", interval.getSummary());
    }

    @Test
    public void theVersionSummaryIsTheVersionName() {
        assertEquals("1.0", new VersionInfoPreference(context, null).getSummary());
    }
}
