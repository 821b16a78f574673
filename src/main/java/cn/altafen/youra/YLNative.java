package cn.altafen.youra;

import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.Locale;

/**
 * `cn.altafen.youra.YLNative` JS bridge. Registered by `MainActivity#installDeviceBridge`.
 *
 * Exposes the device manufacturer, model and Samsung hardware detection.
 */
public final class YLNative {

	/** Detects Samsung hardware from the manufacturer, brand, device and model. */
	public static boolean isSamsungHardware() {
		// Locale.US keeps case mapping independent of the device locale, so matches do not break
		// under locales with special casing rules.
		String manu = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.US) : "";
		String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.US) : "";
		String device = Build.DEVICE != null ? Build.DEVICE.toLowerCase(Locale.US) : "";
		// Upper-cased to match the upper-case model prefixes.
		String model = Build.MODEL != null ? Build.MODEL.toUpperCase(Locale.US) : "";
		// Any single match is enough.
		return manu.contains("samsung")
			|| brand.contains("samsung")
			|| device.contains("samsung")
			|| model.startsWith("SM-")
			|| model.startsWith("GT-");
	}

	@JavascriptInterface
	public String isSamsung() {
		// Returns "1" or "0" as a string.
		return isSamsungHardware() ? "1" : "0";
	}

	/**
	 * Never returns null; a missing value becomes an empty string.
	 */
	@JavascriptInterface
	public String manufacturer() {
		return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
	}

	@JavascriptInterface
	public String model() {
		return Build.MODEL != null ? Build.MODEL : "";
	}

}
