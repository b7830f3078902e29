/*
 * Typed as a Set, with all behaviour from TypedMapCollectionView.
 */
package com.zenvenix.util;

import java.util.Set;

class TypedMapSetView extends TypedMapCollectionView implements Set {
	TypedMapSetView(TypedMap map, int viewWhat) {
		super(map, viewWhat);
	}
}
