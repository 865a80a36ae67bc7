package com.dralenia.peig.lib;

public final class R {
	public static final class style {
		public static final int Theme_Transparent = 2131165265;
	}

	public static final class string {
		public static final int path_authenticate = 2131427359;
		public static final int path_authenticate_check = 2131427360;
		public static final int path_binder_authenticate = 2131427361;
		public static final int path_binder_authenticate_check = 2131427362;
		public static final int path_binder_is_authenticated = 2131427363;
		public static final int path_binder_is_verified_cf = 2131427364;
		public static final int path_binder_is_verified_pf = 2131427365;
		public static final int path_binder_open = 2131427366;
		public static final int path_binder_open_check = 2131427367;
		public static final int path_binder_verify_cf = 2131427368;
		public static final int path_binder_verify_cf_check = 2131427369;
		public static final int path_binder_verify_pf = 2131427370;
		public static final int path_binder_verify_pf_check = 2131427371;
	}
}
