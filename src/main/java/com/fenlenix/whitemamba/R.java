package com.fenlenix.whitemamba;

public final class R {
	private R() {}

	public static final class string {
		public static final int app_name = 2131820593;
		private string() {}
	}

}
