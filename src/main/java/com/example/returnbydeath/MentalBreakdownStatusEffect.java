/*
 * Defines a status effect whose method_5552 answers true for any duration and amplifier. Its
 * method_5572 re-applies class_1294.field_5919 to the entity whenever the current instance is weak
 * or nearly over.
 */
package com.example.returnbydeath;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_4081;

public class MentalBreakdownStatusEffect extends class_1291 {
    public MentalBreakdownStatusEffect() {
        super(class_4081.field_18272, 0x24142F);
    }

    @Override
    public boolean method_5552(int duration, int amplifier) {
        return true;
    }

    // Keeps a strong blindness effect topped up while the breakdown lasts.
    @Override
    public void method_5572(class_1309 entity, int amplifier) {
        class_1293 blindness = entity.method_6112(class_1294.field_5919);
        // The effect is re-applied in three cases: there is no instance, its amplifier is below 4,
        // or 20 or less of its duration is left. For example, an instance at amplifier 4 with 35
        // left is kept, while one with 20 left is replaced by a fresh 40.
        if (blindness == null || blindness.method_5578() < 4 || blindness.method_5584() <= 20) {
            entity.method_6092(new class_1293(class_1294.field_5919, 40, 4, false, false, false));
        }
    }
}
