/*
 * A quad known only by its extracted image path, kept in the inherited field.
 */
package com.dordanor.Content;

public class LocalQuad extends AnnotatedQuad {
	public LocalQuad(String extracted) {
		mExtractedFile = extracted;
	}
}
