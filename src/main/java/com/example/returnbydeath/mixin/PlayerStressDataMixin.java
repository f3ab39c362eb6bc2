/*
 * Adds three per-entity fields to class_1297 behind the PlayerStressData interface: stress,
 * sanity, and a list of cast timestamps in milliseconds. The two setters pass each value through
 * class_3532.method_15350 with bounds 0 and 100. The timestamp list works as a sliding-window
 * limit on casts. All three fields are saved to and loaded from NBT only when the entity is a
 * class_1657; other entities carry the fields in memory but never persist them.
 */
package com.example.returnbydeath.mixin;

import com.example.returnbydeath.PlayerStressData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class PlayerStressDataMixin implements PlayerStressData {
	@Unique
	private static final String RETURN_BY_DEATH_STRESS_NBT_KEY = "stress";
	@Unique
	private static final String RETURN_BY_DEATH_SANITY_NBT_KEY = "sanity";
	@Unique
	private static final String RETURN_BY_DEATH_LANGUAGE_PRESSURE_CAST_TIMES_NBT_KEY = "language_pressure_cast_times";
	@Unique
	private double returnByDeath$stress;
	/**
	 * Starts at 100, the same value readNbt falls back to when no sanity tag is stored.
	 */
	@Unique
	private double returnByDeath$sanity = 100.0D;
	/**
	 * Only tryRecordLanguagePressureCast prunes this list, so expired entries are also written to
	 * NBT until the next call prunes them.
	 */
	@Unique
	private final List<Long> returnByDeath$languagePressureCastTimes = new ArrayList<>();

	@Override
	public double returnByDeath$getStress() {
		return this.returnByDeath$stress;
	}

	@Override
	public void returnByDeath$setStress(double stress) {
		this.returnByDeath$stress = class_3532.method_15350(stress, 0.0D, 100.0D);
	}

	@Override
	public double returnByDeath$getSanity() {
		return this.returnByDeath$sanity;
	}

	@Override
	public void returnByDeath$setSanity(double sanity) {
		this.returnByDeath$sanity = class_3532.method_15350(sanity, 0.0D, 100.0D);
	}

	@Override
	public boolean returnByDeath$tryRecordLanguagePressureCast(long nowMillis, long windowMillis, int maxCasts) {
		// Pruning first means the size check counts only casts still inside the window. For
		// example, with a window of 1000, a max of 2 and casts at 0 and 500, a call at now=1000
		// drops the cast at 0 (1000-0 >= 1000), leaves one entry, records the new cast and returns
		// true. With maxCasts of 0 or less, every call returns false.
		this.returnByDeath$pruneLanguagePressureCastTimes(nowMillis, windowMillis);
		if (this.returnByDeath$languagePressureCastTimes.size() >= maxCasts) {
			return false;
		}

		this.returnByDeath$languagePressureCastTimes.add(nowMillis);
		return true;
	}

	@Inject(method = "writeNbt", at = @At("RETURN"))
	private void returnByDeath$writeStress(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
		if ((Object) this instanceof class_1657) {
			// The values are written into the compound that writeNbt returns, read through cir,
			// and not into the nbt parameter.
			cir.getReturnValue().method_10549(RETURN_BY_DEATH_STRESS_NBT_KEY, this.returnByDeath$stress);
			cir.getReturnValue().method_10549(RETURN_BY_DEATH_SANITY_NBT_KEY, this.returnByDeath$sanity);
			cir.getReturnValue().method_10564(RETURN_BY_DEATH_LANGUAGE_PRESSURE_CAST_TIMES_NBT_KEY,
					this.returnByDeath$languagePressureCastTimes.stream().mapToLong(Long::longValue).toArray());
		}
	}

	@Inject(method = "readNbt", at = @At("TAIL"))
	private void returnByDeath$readStress(class_2487 nbt, CallbackInfo ci) {
		if (!((Object) this instanceof class_1657)) {
			return;
		}

		// 99 matches any numeric tag type, 12 is a long array
		if (nbt.method_10573(RETURN_BY_DEATH_STRESS_NBT_KEY, 99)) {
			this.returnByDeath$setStress(nbt.method_10574(RETURN_BY_DEATH_STRESS_NBT_KEY));
		} else {
			// A missing or non-numeric tag resets stress to 0 instead of keeping the in-memory
			// value.
			this.returnByDeath$setStress(0.0D);
		}

		if (nbt.method_10573(RETURN_BY_DEATH_SANITY_NBT_KEY, 99)) {
			this.returnByDeath$setSanity(nbt.method_10574(RETURN_BY_DEATH_SANITY_NBT_KEY));
		} else {
			this.returnByDeath$setSanity(100.0D);
		}

		// The list is cleared before reading, so an absent or wrong-typed tag leaves it empty
		// rather than holding timestamps from before the load.
		this.returnByDeath$languagePressureCastTimes.clear();
		if (nbt.method_10573(RETURN_BY_DEATH_LANGUAGE_PRESSURE_CAST_TIMES_NBT_KEY, 12)) {
			for (long castTime : nbt.method_10565(RETURN_BY_DEATH_LANGUAGE_PRESSURE_CAST_TIMES_NBT_KEY)) {
				this.returnByDeath$languagePressureCastTimes.add(castTime);
			}
		}
	}

	@Unique
	private void returnByDeath$pruneLanguagePressureCastTimes(long nowMillis, long windowMillis) {
		// A cast exactly windowMillis old counts as expired. A timestamp later than nowMillis
		// gives a negative difference, so with a positive window it is kept.
		this.returnByDeath$languagePressureCastTimes.removeIf(castTime -> nowMillis - castTime >= windowMillis);
	}
}
