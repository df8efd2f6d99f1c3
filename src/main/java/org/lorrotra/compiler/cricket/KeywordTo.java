/*
 * A stateless marker type with only a no-argument constructor and no fields.
 */
package org.lorrotra.compiler.cricket;

public class KeywordTo {

	public KeywordTo() {
		super();
	}
}
