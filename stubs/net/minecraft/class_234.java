// Stand-in for Minecraft's TimerCallback (class_234): something a Timer runs at its time.
package net.minecraft;

@FunctionalInterface
public interface class_234<T> {
	void method_974(T server, class_236<T> events, long time);
}
