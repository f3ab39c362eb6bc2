/*
 * Defines a status effect that registers one modifier on class_5134.field_23717, with amount 1.0,
 * id FOLLOW_RANGE_MODIFIER_ID and operation class_1322.class_1323.field_6328.
 */
package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1322;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

public class WitchFragranceLureStatusEffect extends class_1291 {
    private static final String FOLLOW_RANGE_MODIFIER_ID = "34e4d7f1-58ad-4f07-a0bf-35f6ed4ee35a";

    public WitchFragranceLureStatusEffect() {
        super(class_4081.field_18271, 0x5B2D66);
        this.method_5566(
                class_5134.field_23717,
                FOLLOW_RANGE_MODIFIER_ID,
                1.0,
                class_1322.class_1323.field_6328
        );
    }
}
