/*
 * Holds mutable static settings shared across the process: app version, live or dev server, server
 * host, storage addresses and the currency table. setServerHostName keeps the storage address tied
 * to the host, and switchToDev/switchToLive persist the server choice on the current user.
 */
package com.talnoria.android.data;

import com.talnoria.android.core.TalnoRiaApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide settings. The server host is a setting: TalnoRiaApp loads the host saved on the
 * user (User.setDomain) at launch, and the Settings screen changes it through setServerHostName.
 */
public class Constants {
	public static String APP_VERSION = "1.0";
	public static String SERVER = "live";
	public static String SERVER_HOST_NAME = "http://localhost:8080";
	public static int LIMIT = 15;
	public static String NEW_RELIC_TOKEN = "";

	/**
	 * Storage is addressed path-style: S3_BUCKET_URL/<wrapperId>/<name>, signed as
	 * /S3_BUCKET_NAME/<wrapperId>/<name>. The bucket URL follows the server host unless it has been
	 * set to something else.
	 */
	public static String S3_BUCKET_NAME = "storage";
	/**
	 * Worked out once when the class loads, from the host as it stands then.
	 */
	public static String S3_BUCKET_URL = SERVER_HOST_NAME + "/" + S3_BUCKET_NAME;
	public static String AMAZON_HOST_NAME = "localhost:8080";

	/**
	 * Code -> {name, symbol}. Names are shown as name + "(" + symbol + ")" and matched back by name,
	 * so they are unique and hold no '('.
	 */
	public static JSONObject CURRENCIES = new JSONObject();

	static {
		String[][] currencies = {
				{"USD", "US Dollar", "$"},
				{"EUR", "Euro", "€"},
				{"GBP", "British Pound", "£"},
				{"INR", "Indian Rupee", "₹"},
				{"JPY", "Japanese Yen", "¥"},
				{"CNY", "Chinese Yuan", "CN¥"},
				{"CAD", "Canadian Dollar", "C$"},
				{"AUD", "Australian Dollar", "A$"},
				{"NZD", "New Zealand Dollar", "NZ$"},
				{"SGD", "Singapore Dollar", "S$"},
				{"HKD", "Hong Kong Dollar", "HK$"},
				{"TWD", "New Taiwan Dollar", "NT$"},
				{"MYR", "Malaysian Ringgit", "RM"},
				{"IDR", "Indonesian Rupiah", "Rp"},
				{"PHP", "Philippine Peso", "₱"},
				{"THB", "Thai Baht", "฿"},
				{"VND", "Vietnamese Dong", "₫"},
				{"KRW", "South Korean Won", "₩"},
				{"PKR", "Pakistani Rupee", "Rs"},
				{"LKR", "Sri Lankan Rupee", "Rs"},
				{"BDT", "Bangladeshi Taka", "৳"},
				{"AED", "UAE Dirham", "AED"},
				{"SAR", "Saudi Riyal", "SR"},
				{"ILS", "Israeli New Shekel", "₪"},
				{"TRY", "Turkish Lira", "TL"},
				{"RUB", "Russian Ruble", "руб"},
				{"PLN", "Polish Zloty", "zł"},
				{"CZK", "Czech Koruna", "Kč"},
				{"HUF", "Hungarian Forint", "Ft"},
				{"CHF", "Swiss Franc", "CHF"},
				{"SEK", "Swedish Krona", "kr"},
				{"NOK", "Norwegian Krone", "kr"},
				{"DKK", "Danish Krone", "kr"},
				{"ZAR", "South African Rand", "R"},
				{"EGP", "Egyptian Pound", "E£"},
				{"NGN", "Nigerian Naira", "₦"},
				{"KES", "Kenyan Shilling", "KSh"},
				{"BRL", "Brazilian Real", "R$"},
				{"MXN", "Mexican Peso", "Mex$"},
				{"ARS", "Argentine Peso", "AR$"},
				{"CLP", "Chilean Peso", "CLP$"},
				{"COP", "Colombian Peso", "COL$"}};
		try {
			for (String[] c : currencies) {
				// Each code becomes a key, so a repeated code would replace the earlier entry. A
				// JSONException stops the loop there and leaves the currencies before it in place.
				CURRENCIES.put(c[0], new JSONObject().put("name", c[1]).put("symbol", c[2]));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No trailing slash: request paths are appended to it.
	 */
	public static void setServerHostName(String host) {
		if (S3_BUCKET_URL.equals(SERVER_HOST_NAME + "/" + S3_BUCKET_NAME)) {
			S3_BUCKET_URL = host + "/" + S3_BUCKET_NAME;
			AMAZON_HOST_NAME = host.replaceFirst("^[a-zA-Z]+://", "");
		}
		// Must come after the comparison above, which needs the old host.
		SERVER_HOST_NAME = host;
	}

	/**
	 * Dev mode is kept as the user's server value 1, which also shows the server host setting.
	 */
	public static void switchToDev() {
		SERVER = "dev";
		// Needs TalnoRiaApp.onCreate to have run, since getInstance is null before that.
		TalnoRiaApp.getInstance().getCurrentUser().setServer(1);
	}

	public static void switchToLive() {
		SERVER = "live";
		TalnoRiaApp.getInstance().getCurrentUser().setServer(0);
	}
}
