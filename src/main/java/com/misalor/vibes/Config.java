package com.misalor.vibes;

public class Config {
	/**
	 * TEST selects the PayPal sandbox credentials and the Google test purchase id.
	 */
	public static final Release RELEASE;
	
	static {
		RELEASE = Release.GOOGLE_MARKET;
	}
	
	//TEST is using the paypal sandbox
	public enum Release {TEST, GOOGLE_MARKET, AMAZON, VERIZON};
	
}
