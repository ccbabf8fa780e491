package com.velvelia.pushservice;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int big_icon_notify = 2130837504;
		public static final int small_icon_notify = 2130837505;
	}

	public static final class string {
		public static final int app_name = 2130903040;
	}

	public static final class style {
		public static final int AppBaseTheme = 2130968576;

		/**
		 * Application theme. All customizations that are NOT specific to a
		 * particular API-level can go here. Application theme.
		 * 
		 * Example customizations that would be included here:
		 * <ul>
		 * <li>Theme colors</li>
		 * <li>Theme background</li>
		 * <li>Android Holo Theme specific theme customizations</li>
		 * <li>Custom Drawable artifacts</li>
		 * <li>Non-Android Holo Theme specific theme customizations</li>
		 * </ul>
		 */
		public static final int AppTheme = 2130968577;
	}
}
