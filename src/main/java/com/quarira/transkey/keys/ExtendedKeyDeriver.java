/*
 * Same single-run derivation as its parent; only the MAC algorithm and the name returned by
 * getName differ.
 */
package com.quarira.transkey.keys;

import com.quarira.transkey.DeviceProperty;
import com.quarira.transkey.Utils;

/**
 * Variant of {@link HmacKeyDeriver} with a different MAC algorithm.
 */
public class ExtendedKeyDeriver extends HmacKeyDeriver {

	@Override
	protected String getMacAlgorithm() {
    	return DeviceProperty.decode("");
    }

	@Override
	public String getName() {
		return Utils.decode("");
	}

	@Override
	public KeyDeriver newInstance() {
		return new ExtendedKeyDeriver();
	}

}
