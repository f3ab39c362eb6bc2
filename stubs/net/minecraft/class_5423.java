// Stand-in for Minecraft's RegistryWorldView (class_5423).
package net.minecraft;

public interface class_5423 extends class_1924, class_4538, class_1945 {
}
