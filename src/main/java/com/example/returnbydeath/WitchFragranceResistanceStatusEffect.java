/*
 * Defines a status effect with only its two constructor arguments: it adds no modifiers and
 * overrides no methods.
 */
package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

public class WitchFragranceResistanceStatusEffect extends class_1291 {
    public WitchFragranceResistanceStatusEffect() {
        super(class_4081.field_18271, 0x5C6B78);
    }
}
