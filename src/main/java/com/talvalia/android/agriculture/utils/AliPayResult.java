/*
 * Keeps only the resultStatus entry of the map the payment call returns. It is null when the map
 * has no such key.
 */
package com.talvalia.android.agriculture.utils;

import java.util.Map;

/**
 * The result that Alipay's payV2 answers
 */
public class AliPayResult {

	private final String resultStatus;

	public AliPayResult(Map<String, String> result) {
		resultStatus = result.get("resultStatus");
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
