/*
 * Checked exception naming a custom vibe name rejected on save or rename.
 */
package com.misalor.vibes;

public class DublicateNameException extends Exception {
	private static final long serialVersionUID = 1L;
	public DublicateNameException(String name) {
		super("Dublicate name: " + name);
	}
}
