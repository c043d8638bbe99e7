package com.velterio.skynav.billing;

/**
 * Response codes reported by the billing service.
 */
public enum ResponseCode {
	/**
	 * These ordinals are the integers received as response_code. Reordering or inserting a
	 * constant changes what each code means.
	 */
	RESULT_OK,                      // 0
	RESULT_USER_CANCELED,           // 1
	RESULT_SERVICE_UNAVAILABLE,     // 2
	RESULT_BILLING_UNAVAILABLE,     // 3
	RESULT_ITEM_UNAVAILABLE,        // 4
	RESULT_DEVELOPER_ERROR,         // 5
	RESULT_ERROR;                   // 6
	
	/**
	 * For example, -1 or 7 both map to RESULT_ERROR.
	 */
	public static ResponseCode valueOf(int index) {
		ResponseCode[] values = values();
		if (0 <= index && index < values.length) {
			return values[index];
		} else {
			// Return a generic error response code because this application
			// is not aware of this error code.
			return RESULT_ERROR;
		}
	}
}
