package set;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import cn.nornetro.app.R;

import com.lenovo.lasf.speech.LasfConstant;

/**
 * 设置界面. Each change is handed to AppConfig's setter; the recognition server's address also
 * becomes the base URL of the recognition client (LasfConstant).
 */
public class SetActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String TAG = "SetActivity";

	/**
	 * Handler of the activity that opens the settings, set before it starts them. Nothing is posted
	 * to it: what 11 is a toast text in NetTypeActivity but an HttpResponse in MFE.
	 */
	public static Handler msgHandle;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml_2.preferences);
		PreferenceScreen screen = getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			screen.getPreference(i).setOnPreferenceChangeListener(this);
		}
	}

	/**
	 * A number setting that does not parse is refused and keeps its old value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		AppConfig config = AppConfig.getInstance(this);
		String key = preference.getKey();
		Log.i(TAG, key + " = " + newValue);
		try {
			switch (key) {
			case "edittext_asr_ip":
				String ip = ((String) newValue).trim();
				config.setAsrIP(ip);
				LasfConstant.setLasfServerBaseUrl(this, ip.startsWith("http://") ? ip : "http://" + ip);
				break;
			case "edittext_asr_fix_ip":
				config.setAsrFixIP(((String) newValue).trim());
				break;
			case "edittext_upload_ip":
				config.setUploadIP(((String) newValue).trim());
				break;
			case "edittext_username":
				config.setmUserName((String) newValue);
				break;
			case "edittext_once_post_len":
				config.setmOncePostLen(Integer.parseInt(((String) newValue).trim()));
				break;
			case "edittext_timeout":
				config.setmTimeOut(Integer.parseInt(((String) newValue).trim()));
				break;
			case "edittext_recg_mode":
				config.setmRecgMode(Integer.parseInt(((String) newValue).trim()));
				break;
			case "edittext_total_times":
				config.setTotalTimes(Integer.parseInt(((String) newValue).trim()));
				break;
			case "checkbox_log_keep":
				config.setLogKeep((Boolean) newValue);
				break;
			case "checkbox_data_keep":
				config.setDataKeep((Boolean) newValue);
				break;
			case "checkbox_display_result":
				config.setDisplayResult((Boolean) newValue);
				break;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
