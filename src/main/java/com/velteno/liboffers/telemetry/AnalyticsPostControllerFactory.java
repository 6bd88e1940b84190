/*
 * Builds one UuidManager and gives that same instance to both the conversion poster and the
 * controller, so the two share it. Each create call makes fresh instances of every part, including
 * a new ConversionController with no server address yet.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.user.UuidManagerFactory;

/**
 * Wires an AnalyticsPostController: sets the fields meant to be injected, then calls afterInject.
 */
public final class AnalyticsPostControllerFactory
{
	private AnalyticsPostControllerFactory()
	{
	}

	public static AnalyticsPostController create(Context context)
	{
		UuidManager uuidManager = UuidManagerFactory.create(context);
		ConversionAnalyticsPoster conversionPoster = new ConversionAnalyticsPoster();
		conversionPoster.context = context;
		conversionPoster.uuidManager = uuidManager;

		AnalyticsPostController controller = new AnalyticsPostController();
		controller.rootContext = context;
		controller.uuidManager = uuidManager;
		controller.conversionController = new ConversionController();
		controller.posterProxy = new AnalyticsPosterProxy();
		controller.googleAnalyticsPoster = new GoogleAnalyticsPoster();
		controller.conversionAnalyticsPoster = conversionPoster;
		// Runs last, once all six fields above have been set.
		controller.afterInject();
		return controller;
	}
}
