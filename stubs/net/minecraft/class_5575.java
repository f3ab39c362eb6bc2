// Stand-in for Minecraft's TypeFilter (class_5575): downcasts objects of base type B to T or gives null.
package net.minecraft;

public interface class_5575<B, T> {
	static <B, T extends B> class_5575<B, T> method_31795(Class<T> cls) {
		return new class_5575<>() {
			public T method_31796(B obj) {
				return cls.isInstance(obj) ? cls.cast(obj) : null;
			}
		};
	}

	// downcast: the object as T, or null
	T method_31796(B obj);
}
