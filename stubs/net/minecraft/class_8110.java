// Stand-in for Minecraft's DamageType (class_8110): the death message id of a kind of damage.
package net.minecraft;

/**
 * Only msgId; Minecraft's DamageType also has scaling, exhaustion and effects.
 */
public record class_8110(String msgId) {
}
