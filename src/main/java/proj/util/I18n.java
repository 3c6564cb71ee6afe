/*
 * A static initializer loads a message table once from an asset properties file, chosen by the
 * two-letter language prefix of the default locale. If that file is missing, code_zh.properties is
 * loaded instead, and other failures leave properties null. getString looks up keys and fills in
 * MessageFormat placeholders.
 */
package proj.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public class I18n {
	static private Properties properties = null;
	static private String region;
	static private String language;
	static {  
		try {  
			region = Locale.getDefault().getCountry();
			// For a locale such as en_US this takes "en", which selects code_en.properties.
			language =  Locale.getDefault().toString().substring(0,2);
			System.out.println("language is " + language);
			InputStream inputStreamCh = Resources.getAssetManager().open("code_" + language + ".properties");
			if (inputStreamCh == null)
				inputStreamCh = Resources.getAssetManager().open("code_en.properties");
		properties = new Properties();
		try {
			properties.load(inputStreamCh);
		} finally {
			inputStreamCh.close();
		}
		}catch (FileNotFoundException e) {
			// no properties file for the current language: fall back to Chinese
			try {
				InputStream inputStreamCh = Resources.getAssetManager().open("code_zh.properties");
				properties = new Properties();
				try {
					properties.load(inputStreamCh);
				} finally {
					inputStreamCh.close();
				}
			} catch (Exception e1) {	
				e1.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static String getLocalizedString(String key, Object... objects){
		return getString(key, objects);
	}
	public static String getString(String key, Object... objects){
		String result = "";
		try {
			// If properties never loaded, this throws, and the catch below returns the empty
			// string.
			result = properties.getProperty(key);
			// An absent key yields null rather than "".
			if(result != null){
				try {
					// Properties.load reads ISO-8859-1, so re-decoding those bytes as UTF-8
					// recovers UTF-8 text stored in the file.
					result = new String(result.getBytes("iso-8859-1"),"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// For example, a value "Total {0}" with the argument 5 gives "Total 5".
				if(objects != null)
					result = MessageFormat.format(result, objects);
			}
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}


}
