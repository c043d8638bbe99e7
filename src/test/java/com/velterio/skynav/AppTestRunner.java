/*
 * Test runner for the app's Robolectric tests. When the class is first loaded, it sets the system
 * properties for the XM receiver address and the TFR feed, before any test runs. It then keeps two
 * packages out of Robolectric's instrumenting class loader.
 */
package com.velterio.skynav;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but org.apache.http comes from httpclient 4.5 on the class path and not
 * from android-all's partial copy, so that both halves of the package match; the stand-in servers
 * (package standin) live outside the sandbox, once per JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

	static {
		// The XM receiver's fixed address is the stand-in device on loopback: nothing goes to 10.1.11.1.
		System.setProperty("com.velterio.skynav.xm.address", "127.0.0.1");
		// The TFR feed is the stand-in on a host the hosts file lists.
		System.setProperty("com.velterio.skynav.tfr.feed", "https://afss.flightplan.example/api/");
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages that are not acquired load through the parent class loader. Classes under
		// standin are therefore loaded once and shared by every sandbox, and org.apache.http comes
		// whole from the class path.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("standin.")
				.build();
	}
}
