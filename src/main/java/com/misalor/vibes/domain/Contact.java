/*
 * Holds a contact's id and display name together with mutable UI state: whether the contact is
 * selected and which Vibe is assigned to it.
 */
package com.misalor.vibes.domain;

public class Contact {
	private long id;
	private String displayName;
	private boolean selected;
	private Vibe vibe;

	public Contact(long id, String displayName) {
		this.id = id;
		// A null name is stored as an empty string, so getDisplayName never returns null.
		this.displayName = displayName == null ? "" : displayName;
	}

	public long getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Vibe getVibe() {
		return vibe;
	}

	public void setVibe(Vibe assignedVibe) {
		this.vibe = assignedVibe;
	}

}
