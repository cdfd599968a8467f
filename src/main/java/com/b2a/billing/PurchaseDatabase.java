package com.b2a.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the purchases and their products. Every instance opens the same database file, so what
 * one instance writes the others read.
 * 
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchases.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_TABLE = "purchase";
	private static final String PRODUCT_TABLE = "purchase_product";

	/** A purchase is open from its insert until the provider has answered */
	private static final String[] OPEN_STATUS = new String[] { Purchase.PurchaseStatus.OPEN.name(), Purchase.PurchaseStatus.REQUESTED.name() };

	private DatabaseHelper helper;

	public PurchaseDatabase(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	/**
	 * Stores a new open purchase of one product.
	 */
	public Purchase addPurchase(Product prod, BillingService.BillingServiceType type) {
		return addPurchases(Collections.singletonList(prod), prod.getPrice(), type);
	}

	/**
	 * Stores a new open purchase of several products for the sum of their prices.
	 */
	public Purchase addPurchases(List<Product> prods, BillingService.BillingServiceType type) {
		float price = 0;
		for (Product p : prods) {
			price += p.getPrice();
		}
		return addPurchases(prods, price, type);
	}

	/**
	 * Stores a new open purchase of several products for the given price.
	 */
	public Purchase addPurchases(List<Product> prods, float price, BillingService.BillingServiceType type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("price", price);
			values.put("status", Purchase.PurchaseStatus.OPEN.name());
			values.put("service", type.name());
			long id = db.insertOrThrow(PURCHASE_TABLE, null, values);
			for (Product p : prods) {
				values.clear();
				values.put("purchase_id", id);
				values.put("product_id", p.getId());
				values.put("name", p.getName());
				values.put("description", p.getDescription());
				values.put("price", p.getPrice());
				db.insertOrThrow(PRODUCT_TABLE, null, values);
			}
			db.setTransactionSuccessful();
			return new Purchase(id, new ArrayList<Product>(prods), price, Purchase.PurchaseStatus.OPEN);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets the status on the given purchase and stores it.
	 * 
	 * @return The given purchase
	 */
	public Purchase updatePurchaseStatus(Purchase purchase, Purchase.PurchaseStatus status) {
		ContentValues values = new ContentValues();
		values.put("status", status == null ? null : status.name());
		helper.getWritableDatabase().update(PURCHASE_TABLE, values, "_id=?", new String[] { String.valueOf(purchase.getId()) });
		purchase.setStatus(status);
		return purchase;
	}

	public List<Purchase> getAllPurchases() {
		return queryPurchases(null, null, "_id", null);
	}

	/**
	 * @return The latest purchase which was started and has not ended, or null
	 */
	public Purchase getOpenPurchase() {
		List<Purchase> open = queryPurchases("status IN (?, ?)", OPEN_STATUS, "_id DESC", "1");
		return open.isEmpty() ? null : open.get(0);
	}

	/**
	 * Ends an open purchase as canceled, so it no longer blocks a new purchase.
	 */
	public void resetOpenPurchase(Purchase purchase) {
		updatePurchaseStatus(purchase, Purchase.PurchaseStatus.CANCELED);
	}

	/**
	 * Deletes all purchases
	 */
	public void resetPurchases() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(PRODUCT_TABLE, null, null);
		db.delete(PURCHASE_TABLE, null, null);
	}

	public void close() {
		helper.close();
	}

	private List<Purchase> queryPurchases(String where, String[] whereArgs, String orderBy, String limit) {
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Purchase> purchases = new ArrayList<Purchase>();
		Cursor c = db.query(PURCHASE_TABLE, new String[] { "_id", "price", "status" }, where, whereArgs, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String status = c.getString(2);
				purchases.add(new Purchase(id, getProducts(db, id), c.getFloat(1), status == null ? null : Purchase.PurchaseStatus.valueOf(status)));
			}
		} finally {
			c.close();
		}
		return purchases;
	}

	private List<Product> getProducts(SQLiteDatabase db, long purchaseId) {
		List<Product> products = new ArrayList<Product>();
		Cursor c = db.query(PRODUCT_TABLE, new String[] { "product_id", "name", "description", "price" }, "purchase_id=?",
				new String[] { String.valueOf(purchaseId) }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				products.add(new Product(c.getString(0), c.getString(1), c.getString(2), c.getFloat(3)));
			}
		} finally {
			c.close();
		}
		return products;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, price REAL, status TEXT, service TEXT)");
			db.execSQL("CREATE TABLE " + PRODUCT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_id INTEGER, product_id TEXT, name TEXT, description TEXT, price REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
