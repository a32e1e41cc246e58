package de.miromex.fotocalendar;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * For all tests (robolectric.properties): Robolectric's legacy graphics gives every text the same
 * width and no line spacing at any size, so the widget could make no layout choice by size. These
 * text metrics grow with the size, as a font's do.
 */
@Implements(Paint.class)
public class FontPaint extends ShadowPaint {
	@Implementation
	protected float measureText(String text) {
		return text.length() * getTextSize() * 0.6f;
	}

	@Implementation
	protected float getFontSpacing() {
		return getTextSize() * 1.17f;
	}
}
