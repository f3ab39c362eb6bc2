/*
 * Defines a bare status effect that passes class_4081.field_18273, unlike the field_18271 used by
 * the other Witch Fragrance effects.
 */
package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

public class WitchFragranceStatusEffect extends class_1291 {
    public WitchFragranceStatusEffect() {
        super(class_4081.field_18273, 0x8C4B9B);
    }
}
