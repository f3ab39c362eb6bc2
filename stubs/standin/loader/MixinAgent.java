// Stand-in for Fabric Loader's start (Knot): a Java agent that boots Mixin, adds every mod's mixin config and hands each class being loaded to Mixin's transformer.
package standin.loader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Classes of the application class loader pass through this agent, where Knot loads game and mod
 * classes through a class loader of its own.
 */
public final class MixinAgent implements ClassFileTransformer {
	private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "standin/loader/"};
	private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
	private static volatile boolean started;

	private final IMixinTransformer transformer;
	private final StandInMixinService service;

	private MixinAgent(IMixinTransformer transformer, StandInMixinService service) {
		this.transformer = transformer;
		this.service = service;
	}

	public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
		MixinBootstrap.init();
		for (String config : Loader.mixinConfigs()) {
			Mixins.addConfiguration(config);
		}
		// As Knot does: leave PREINIT for INIT, then DEFAULT, where the mixin configs are selected and applied.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		StandInMixinService service = (StandInMixinService) MixinService.getService();
		instrumentation.addTransformer(new MixinAgent(service.createTransformer(), service));
		started = true;
	}

	/** Throws unless the agent started and every class handed to Mixin was transformed without error. */
	public static void checkStarted() {
		if (!started) {
			throw new IllegalStateException("Mixins are not applied: start java with -javaagent:target/return-by-death-1.0.0-agent.jar");
		}
		if (!FAILURES.isEmpty()) {
			throw new IllegalStateException("Mixin failed to apply (" + FAILURES.size() + " error(s), first as cause)", FAILURES.get(0));
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (loader == null || className == null || redefined != null) {
			return null;
		}
		for (String prefix : SKIPPED) {
			if (className.startsWith(prefix)) {
				return null;
			}
		}
		String name = className.replace('/', '.');
		try {
			service.classLoading(name);
			byte[] result = transformer.transformClassBytes(name, name, bytes);
			return result == bytes ? null : result;
		} catch (Throwable t) {
			// The JVM would ignore an exception thrown here and load the class untransformed, so report it and
			// hand back a broken class file instead: the class does not load (ClassFormatError), as under Fabric.
			FAILURES.add(t);
			System.err.println("[standin.loader] Mixin could not transform " + name + ":");
			t.printStackTrace();
			byte[] broken = bytes.clone();
			broken[0] = 0;
			return broken;
		}
	}
}
