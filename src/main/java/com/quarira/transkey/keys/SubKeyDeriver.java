package com.quarira.transkey.keys;

import com.quarira.transkey.Utils;

/**
 * Variant of {@link BaseKeyDeriver} with a different MAC algorithm.
 */
public class SubKeyDeriver extends BaseKeyDeriver {

	@Override
	public KeyDeriver newInstance() {
		return new SubKeyDeriver();
	}

	@Override
	public String getName() {
		return Utils.decode("");
	}

	@Override
	protected String getMacAlgorithm() {
		return PbkdfHelper.xorString("");
	}

}
