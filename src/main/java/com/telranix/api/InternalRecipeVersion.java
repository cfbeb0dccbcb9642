package com.telranix.api;

/**
 * Enumeration of internally supported recipe versions
 */
enum InternalRecipeVersion {
	
	/**
	 * Constant names must match the recipe keys in the recipe description resource, which are
	 * resolved by valueOf.
	 */
	WEB_2_1_5,
	WEB_2_3_16,
	WEB_APP_BRIDGE_2_3_16,
	ODIN_3_3_17,
	MOBILE_ISOLATED_4_3_S,
	MOBILE_ISOLATED_4_3;
}
