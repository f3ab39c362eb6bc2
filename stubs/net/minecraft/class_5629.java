// Stand-in for Minecraft's EntityTrackingListener (class_5629): a player connection that receives packets.
package net.minecraft;

public interface class_5629 {

	void method_14364(class_2596<?> packet);
}
