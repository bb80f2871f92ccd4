/*
 * Lists the platforms the SDK can show, each with a name string, large and small icon resources,
 * and two market flags. The static lookups take an ordinal and send anything outside 1 to
 * values().length - 1 to Default. Index 0, negatives and too-large values therefore all get
 * Default's name and a zero icon.
 */
package com.peltenor.sdk.common;

import android.content.Context;

import com.peltenor.sdk.R;

public enum Platforms {
	/**
	 * Default has no icons, so its icon ids are 0, which is not a valid resource id.
	 */
	Default(R.string.airm_unknown_name, 0, 0, false, false),	
	iOS(R.string.airm_ios_name, R.drawable.airm_os_ios, R.drawable.airm_os_ios_small, true, false),
	Android(R.string.airm_android_name, R.drawable.airm_os_android, R.drawable.airm_os_android_small, true, true);
	
	
	private final int nameId;
	private final int iconId;
	private final int iconSmallId;
	private final boolean hasMarket;
	private final boolean hasAlternateMarkets;

	private Platforms(int nameId, int iconId, int iconSmallId, boolean hasMarket, boolean hasAlternateMarkets) {
		this.nameId = nameId;
		this.iconId = iconId;
		this.iconSmallId = iconSmallId;
		this.hasMarket = hasMarket;
		this.hasAlternateMarkets = hasAlternateMarkets;
	}

	public int getNameId() {
		return nameId;
	}

	public int getIconId() {
		return iconId;
	}

	public int getSmallIconId() {
		return iconSmallId;
	}
	
	public boolean isHasMarket() {
		return hasMarket;
	}

	public boolean isHasAlternateMarkets() {
		return hasAlternateMarkets;
	}

	public static String getName(Context context, int index) {
		String result = context.getString(Default.getNameId());
		// Example: index 2 yields Android's name, while 3 or -1 yields Default's.
		if (index > Default.ordinal() && index < Platforms.values().length) {
			result = context.getString(Platforms.values()[index].nameId);
		}
		
		return result;
	}
	
	public static Platforms get(int index) {
		Platforms result = Default;
		if (index > Default.ordinal() && index < Platforms.values().length) {
			result = Platforms.values()[index];
		}
		
		return result;
	}	

	public static int getIcon(int index) {
		int result = 0;
		// Returns 0 for Default and for any out-of-range index.
		if (index > Default.ordinal() && index < Platforms.values().length) {
			result = Platforms.values()[index].iconId;
		}
		
		return result;
	}
	
	public static int getSmallIcon(int index) {
		int result = 0;
		if (index > Default.ordinal() && index < Platforms.values().length) {
			result = Platforms.values()[index].iconSmallId;
		}
		
		return result;
	}
}
