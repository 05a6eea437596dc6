/*
 * Holds one weekly cycle's data in public fields, with no behavior beyond toString. The index and
 * times count start at -1, the lists start at null, and mTempTimes starts as an empty set.
 */
package com.bribevex.pillbox.lib.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeeklyCycleInfo {
	public int mDataSize = 0;
	public int mWeeklyCycleIndex = -1;
	public int mTimesCount = -1;
	public List<Byte> mItemDatas = null;
	public Set<String> mTempTimes = new HashSet<String>();
	public List<String> mTimes = null;
	@Override
	public String toString() {
		return "WeeklyCycleInfo [mWeeklyCycleIndex=" + mWeeklyCycleIndex
				+ ", mTimesCount=" + mTimesCount + ", mItemDatas=" + mItemDatas
				+ ", mTempTimes=" + mTempTimes + ", mTimes=" + mTimes
				+ ", mDataSize=" + mDataSize + "]";
	}
	
}
