package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

import java.util.HashMap;

/**
 * What the offer GUI reports about the offers it shows.
 */
public interface OfferGuiTelemetryHandler
{
	void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data);

	void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);

	void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data);

	void offerWasClosedWithData(Offer offer, HashMap<String, Object> data);
}
