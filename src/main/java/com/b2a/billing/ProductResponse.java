package com.b2a.billing;

/**
 * The answer to a product request. No provider loads products yet (see
 * BillingService.loadProducts), so it carries nothing.
 * 
 */
public class ProductResponse {
}
