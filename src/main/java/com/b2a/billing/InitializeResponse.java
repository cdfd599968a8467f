package com.b2a.billing;

/**
 * Tells the observer that the database or the billing provider has been initialized, or why not.
 * 
 */
public class InitializeResponse {

	public enum InitializedService {
		DATABASE, BILLING
	}

	private ResponseStatus status;
	private InitializedService service;
	private String msg;

	public InitializeResponse(ResponseStatus status, InitializedService service, String msg) {
		this.status = status;
		this.service = service;
		this.msg = msg;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public InitializedService getService() {
		return service;
	}

	public String getMsg() {
		return msg;
	}
}
