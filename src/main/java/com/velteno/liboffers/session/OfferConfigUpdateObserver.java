package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Told each time a new offers config is received.
 */
public interface OfferConfigUpdateObserver
{
	void offerConfigUpdated(OfferConfig offerConfig);
}
