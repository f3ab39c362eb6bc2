/*
 * Creates status effects that each register one attribute modifier through method_5566, with
 * amount ATTRIBUTE_BONUS_PER_LEVEL and operation class_1322.class_1323.field_6331. Because the
 * constructor is private, instances come only from attackDamage and movementSpeed. Each factory
 * pairs a class_5134 attribute with its own fixed id string.
 */
package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

public class WitchFragranceAttributeStatusEffect extends class_1291 {
    private static final double ATTRIBUTE_BONUS_PER_LEVEL = 0.01;

    private WitchFragranceAttributeStatusEffect(class_1320 attribute, String modifierId) {
        super(class_4081.field_18271, 0x6E3F77);
        this.method_5566(attribute, modifierId, ATTRIBUTE_BONUS_PER_LEVEL, class_1322.class_1323.field_6331);
    }

    public static WitchFragranceAttributeStatusEffect attackDamage() {
        // Every call builds a new instance, but the id string is a literal, so all instances from
        // one factory share it.
        return new WitchFragranceAttributeStatusEffect(class_5134.field_23721, "5d21f349-2a69-4f72-8fb3-2a118fcf9b4a");
    }

    public static WitchFragranceAttributeStatusEffect movementSpeed() {
        return new WitchFragranceAttributeStatusEffect(class_5134.field_23719, "a8c3ed4b-35f5-4e7b-9698-90d4f6d9e41f");
    }
}
