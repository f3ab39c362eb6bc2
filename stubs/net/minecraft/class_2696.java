// Stand-in for Minecraft's PlayerAbilitiesS2CPacket (class_2696): the player's abilities as sent to its client.
package net.minecraft;

/**
 * Minecraft's packet also carries fly and walk speeds; this one does not.
 */
public record class_2696(boolean invulnerable, boolean flying, boolean allowFlying, boolean creativeMode) implements class_2596<Object> {
}
