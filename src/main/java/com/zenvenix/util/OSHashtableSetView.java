package com.zenvenix.util;

import java.util.Set;

/**
 * A view into an {@link OSHashtable} as a set.
 */
class OSHashtableSetView extends OSHashtableCollectionView
	implements Set {

	/**Used to construct the view over an OSHashtable */ 
	OSHashtableSetView(OSHashtable ht, int enumerateKeysOrValues) {
		// Behaviour comes entirely from OSHashtableCollectionView; Set adds no methods.
		super(ht,enumerateKeysOrValues);
	}   
}
