/*
 * Set-typed view of an OSTreeMap; all behavior comes from OSTreeMapCollectionView.
 */
package com.zenvenix.util;

import java.util.Set;

class OSTreeMapSetView
	extends OSTreeMapCollectionView
	implements Set
{
	OSTreeMapSetView(OSTreeMap m, int viewType)
	{
		super(m, viewType);
	}
}
