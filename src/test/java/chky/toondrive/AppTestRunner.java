package chky.toondrive;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own Apache HttpClient: SDK 35's android-all keeps a few old
 * org.apache.http classes (the https socket factory among them) that don't fit the 4.5 client the
 * app bundles, so the whole package comes from the app's classpath, as one client, as on a phone.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// org.apache.http is left to the parent class loader, so only the app's bundled client
		// classes are loaded.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
