/*
 * Mutable object reference, identified by placement, location and type code, that can be refilled
 * in place from another reference, from encoded bytes, or from numeric database, segment and
 * cluster ids. Those ids are resolved to a Placement through the ObjectManager held in om.
 * Transaction index and saved first element are not supported and throw FatalInternalException.
 * Its hashCode uses the same formula as the factory's references, and its equals delegates to the
 * other reference's triple comparison.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

public final class MutatingObjRef implements ObjectReference, ObjectReference.Constants
{
	public Placement place;
	public long location;
	/**
	 * Defaults to 17 unless a constructor or setter assigns a code; the no-arg constructor keeps
	 * it.
	 */
	public int AFTypeCode = 17;
	public int arrayElementCount = -1;  // -1 means it's not an array
	short flags;
	private ObjectManager om;

	/**
	 * Leaves om null, so setFullLocation, the byte-array setAttributes and the numeric
	 * setAttributes with a nonzero type need an instance built with a placement or a manager.
	 */
	MutatingObjRef()
	{
	}

	MutatingObjRef(Placement place_, long locn, int AFTypeCode_)
	{
		place = place_;
		location = locn;
		AFTypeCode = AFTypeCode_;
		om = (ObjectManager)place_.getSession();
	}
	
	MutatingObjRef(ObjectManager om_, Placement place_, long location_, int AFTypeCode_)
	{
		place = place_;
		location = location_;
		AFTypeCode = AFTypeCode_;
		om = om_;
	}

	MutatingObjRef(Placement place_, long locn, int AFTypeCode_, int arrayElementCount_)
	{
		place = place_;
		location = locn;
		AFTypeCode = AFTypeCode_;
		arrayElementCount = arrayElementCount_;
		om = (ObjectManager)place_.getSession();
	}
	
	/**
	 * Copies all five fields from pnode but not om, which stays null.
	 */
	MutatingObjRef(ObjectReference pnode)
	{
		set(pnode);
	}

	public int hashCode()
	{
		// The cast keeps only the low 32 bits of the XOR. For example, location 0x100000005 with
		// type code 3 hashes to 6.
		return (int)(location ^ AFTypeCode);
	}

	public boolean equals(Object other)
	{
		ObjectReference pn;
		try
		{
			// An argument that is not an ObjectReference yields false through the caught cast
			// failure. Otherwise the comparison is delegated to the other reference.
			pn = (ObjectReference)other;
		}
		catch (ClassCastException ex)
		{
			return false;
		}
		
		return pn.equals(place, location, AFTypeCode);
	}

	/**
	 * The placement is compared by identity, so two distinct Placement objects never match even if
	 * they are equal.
	 */
	public boolean equals(Placement db, long loc, int AFtype)
	{
		return this.place == db && this.location == loc && this.AFTypeCode == AFtype;
	}

	public final Placement getPlacement() { return place; }
	public final int getAFTypeCode() { return AFTypeCode; }
	public final long getLocation() { return location; }
	public final int getArrayDimensions() { return Utilities.arrayDimensions(AFTypeCode); }
	public final int getArrayElementCount() { return arrayElementCount; }
	public final short getFlags() { return flags; }

	/**
	 * This class keeps no transaction index or saved element, so these four operations fail with
	 * FatalInternalException.
	 */
	public short getTxnIndex()
	{
		throw new FatalInternalException("getTxnIndex called for MutatingObjectReference");
	}
	
	public void setTxnIndex(short ix)
	{
		throw new FatalInternalException("setTxnIndex called for MutatingObjectReference");
	}
	
	public void saveElement0(Object target)
	{
		throw new FatalInternalException("saveElement0 called for MutatingObjectReference");
	}
	
	public void restoreElement0(Object target)
	{
		throw new FatalInternalException("restoreElement0 called for MutatingObjectReference");
	}
	
	public final void setFlags(short f) { this.flags = f; }
	public final void setObjectId(Placement db_, long loc) { place = db_; location = loc; }

	/**
	 * om is not copied, so a reference built without one keeps om null after set.
	 */
	public final void set(ObjectReference r)
	{
		place = r.getPlacement();
		location = r.getLocation();
		AFTypeCode = r.getAFTypeCode();
		arrayElementCount = r.getArrayElementCount();
		flags = r.getFlags();
	}

	public final void setAttributes(byte[] src, int ix)
	{
		ObjectAccess oa = om.objectAccess;
		// Decodes the database, segment and cluster ids at offset ix and resolves them to a
		// placement. Flags are left unchanged.
		setObjectId(om.getPlacement(oa.decodeObjRefDatabaseId(src, ix), oa.decodeObjRefSegmentId(src, ix), oa.decodeObjRefClusterId(src, ix)),
					oa.decodeObjRefLocation(src, ix));
		AFTypeCode = oa.decodeObjRefTypeCode(src, ix);
		// Only array type codes carry an element count in the encoding; all other codes get -1.
		arrayElementCount = (Utilities.arrayDimensions(AFTypeCode) > 0) ?
							oa.decodeObjRefArrayElementCount(src, ix) : -1;
	}

	public final void setAttributes(int dbNumber, int segNumber, int clusterNumber, long location, int type, int count)
	{
		// a type code of 0 denotes a null reference
		if (type == 0)
		{
			place = null;
			this.location = 0;
			AFTypeCode = 0;
			arrayElementCount = -1;
		}
		else
		{
			place = om.getPlacement(dbNumber, segNumber, clusterNumber);
			this.location = location;
			AFTypeCode = type;
			arrayElementCount = count;
		}
	}

	public void setPlacement(Placement place)
	{
		this.place = place;
	}

	public void setLocation(long location)
	{
		this.location = location;
	}

	public void setAFTypeCode(int AFTypeCode)
	{
		this.AFTypeCode = AFTypeCode;
	}

	/**
	 * The placement is resolved through om's database and segment. AFTypeCode and
	 * arrayElementCount are left as they were.
	 */
	public void setFullLocation(int dbase, int segment, int cluster, long location)
	{
		com.zenvenix.Segment seg = om.getDatabase(dbase).getSegment(segment);
		// a cluster id of -4 means the placement is the segment itself
		if (cluster == -4)
		{
			place = seg;
		}
		else
		{
			place = ((Segment)seg).getClusterInternal(cluster);
		}

		this.location = location;
	}
}
