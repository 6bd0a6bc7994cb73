package com.dallevan;

import javax.inject.Inject;

import org.robolectric.annotation.Config;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin: the app's org.apache.http classes come from httpclient 4.5, not from
 * android-all's old copies.
 */
public class HttpClientConfigurer extends AndroidConfigurer {
	@Inject
	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void withConfig(InstrumentationConfiguration.Builder builder, Config config) {
		super.withConfig(builder, config);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
