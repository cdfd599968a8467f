/*
 * Describes one vibration pattern offered to the user: its id, label, category, pattern number,
 * preview timing and position in sorted lists. Premium entries can carry a billing Product and a
 * purchase status that starts as NO_STATUS and is updated through setPurchseStatus. canBeDefault
 * combines the constructor flag with that purchase status, and compareTo groups vibes by category
 * before ordering them by sortOrder.
 */
package com.misalor.vibes.domain;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase.PurchaseStatus;
import com.misalor.vibes.R;

public class Vibe implements Comparable<Vibe> {
	/**
	 * Each category pairs a numeric id with a drawable resource for its icon; DEFAULT uses -1
	 * because it has no icon drawable.
	 */
	public enum ItemType {
		DEFAULT(0, -1), STANDARD(1, R.drawable.ic_vibrate), PREMIUM(2, R.drawable.ic_vibrate_paid), CUSTOM(3, R.drawable.ic_vibrate_custom);

		private int id;
		private int icon;

		ItemType(int id, int icon) {
			this.id = id;
			this.icon = icon;
		}

		public int getId() {
			return id;
		}

		public int getIcon() {
			return icon;
		}
	}

	private String id;
	private String text;
	private ItemType type;
	private Product product;
	/**
	 * Only meaningful for entries with a Product; stays NO_STATUS until billing code sets it.
	 */
	private PurchaseStatus purchseStatus = PurchaseStatus.NO_STATUS;
	private int vibeNumber;
	private int vibePreviewRepetitions;
	private int vibePreviewSleep;
	private int sortOrder;
	private boolean canBeDefault;

	public Vibe(String id, String text, ItemType type, int vibeNumber, int vibePreviewRepetitions, int vibePreviewSleep, int sortOrder, boolean canBeDefault) {
		this.id = id;
		this.text = text;
		this.type = type;
		this.vibeNumber = vibeNumber;
		this.vibePreviewRepetitions = vibePreviewRepetitions;
		this.vibePreviewSleep = vibePreviewSleep;
		this.sortOrder = sortOrder;
		this.canBeDefault = canBeDefault;
	}

	/**
	 * Used for purchasable entries; the other constructor leaves product null.
	 */
	public Vibe(String id, String text, ItemType type, int vibeNumber, int vibePreviewRepetitions, int vibePreviewSleep, int sortOrder, boolean canBeDefault, Product product) {
		this(id, text, type, vibeNumber, vibePreviewRepetitions, vibePreviewSleep, sortOrder, canBeDefault);
		this.product = product;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ItemType getType() {
		return type;
	}

	public Product getProduct() {
		return product;
	}

	public PurchaseStatus getPurchseStatus() {
		return purchseStatus;
	}

	public void setPurchseStatus(PurchaseStatus purchseStatus) {
		this.purchseStatus = purchseStatus;
	}

	public int getVibeNumber() {
		return vibeNumber;
	}

	public int getVibePreviewRepetitions() {
		return vibePreviewRepetitions;
	}

	public int getVibePreviewSleep() {
		return vibePreviewSleep;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public boolean canBeDefault() {
		// premium vibes can only be default if they were purchased
		return canBeDefault && (getType() != ItemType.PREMIUM || getPurchseStatus() == PurchaseStatus.PURCHASED);
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public int compareTo(Vibe another) {
		// Enum compareTo follows declaration order, so DEFAULT sorts before STANDARD, PREMIUM and
		// CUSTOM; within one type, sortOrder 3 against 5 gives -2, placing the first earlier.
		return getType() != another.getType() ? getType().compareTo(another.getType()) : getSortOrder() - another.getSortOrder();
	}

}
