// Part of the EGL stand-in (see README): a Robolectric runner that loads the
// javax.microedition.khronos classes inside the sandbox, beside the GL classes that Robolectric
// already loads there, so that ShadowEGL reaches EGLContext's EGLImpl. Test classes that reach
// GPUImage's off-screen rendering run with it.
package device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class EGLTestRunner extends RobolectricTestRunner {

    public EGLTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(config.classNameTranslations, config.interceptedMethods,
                config.instrumentedPackages, config.instrumentedClasses, config.classesToNotAcquire,
                config.packagesToNotAcquire, config.classesToNotInstrument, config.packagesToNotInstrument,
                config.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
            }
        };
    }
}
