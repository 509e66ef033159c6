// Stand-in for the Tapjoy SDK: TJGetCurrencyBalanceListener hears the currency balance.
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
	void onGetCurrencyBalanceResponse(String currencyName, int balance);
	void onGetCurrencyBalanceResponseFailure(String error);
}
