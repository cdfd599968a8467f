package com.misalor.vibes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: appcompat 23.2.1 wraps every view's context in TintResources, built with the Resources
 * constructor that loads drawable classes through the system class loader. On a phone that loader
 * holds the framework; under Robolectric it is the JVM's, so a framework drawable named by class
 * (the spinner of a ProgressDialog in an AppCompat activity) fails to inflate. This loads such a
 * class where the framework is, as the phone does.
 */
@Implements(DrawableInflater.class)
public class ShadowFrameworkDrawableInflater {

	@Implementation
	protected Drawable inflateFromClass(String className) throws Exception {
		return Class.forName(className, true, DrawableInflater.class.getClassLoader()).asSubclass(Drawable.class).getConstructor().newInstance();
	}
}
