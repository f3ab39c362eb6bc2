// Stand-in for Minecraft's StatusEffectInstance (class_1293): an effect type with duration (-1 = infinite), level and flags.
package net.minecraft;

public class class_1293 {
	private final class_1291 type;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean showParticles;
	private boolean showIcon;
	private class_1293 hiddenEffect;
	private int ticksActive;

	public class_1293(class_1291 type, int duration) {
		this(type, duration, 0);
	}

	public class_1293(class_1291 type, int duration, int amplifier) {
		this(type, duration, amplifier, false, true);
	}

	public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible) {
		this(type, duration, amplifier, ambient, visible, visible);
	}

	public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
		this(type, duration, amplifier, ambient, showParticles, showIcon, null);
	}

	public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon, class_1293 hiddenEffect) {
		this.type = type;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.showParticles = showParticles;
		this.showIcon = showIcon;
		this.hiddenEffect = hiddenEffect;
	}

	public class_1293(class_1293 that) {
		this.type = that.type;
		copyFrom(that);
	}

	private void copyFrom(class_1293 that) {
		this.duration = that.duration;
		this.amplifier = that.amplifier;
		this.ambient = that.ambient;
		this.showParticles = that.showParticles;
		this.showIcon = that.showIcon;
	}

	public class_1291 method_5579() {
		return type;
	}

	public int method_5584() {
		return duration;
	}

	public int method_5578() {
		return amplifier;
	}

	public boolean method_5591() {
		return ambient;
	}

	public boolean method_5581() {
		return showParticles;
	}

	// shouldShowIcon
	public boolean method_5592() {
		return showIcon;
	}

	// isInfinite
	public boolean method_48559() {
		return duration == -1;
	}

	private boolean lastsShorterThan(class_1293 that) {
		return !method_48559() && (duration < that.duration || that.method_48559());
	}

	// upgrade: a higher amplifier wins (the weaker, longer one is kept hidden underneath); at equal amplifier the longer duration wins
	public boolean method_5590(class_1293 that) {
		// Vanilla also logs a warning when the two instances hold different effect types; no type
		// check is made here.
		boolean changed = false;
		if (that.amplifier > amplifier) {
			if (that.lastsShorterThan(this)) {
				class_1293 older = hiddenEffect;
				hiddenEffect = new class_1293(this);
				hiddenEffect.hiddenEffect = older;
			}
			amplifier = that.amplifier;
			duration = that.duration;
			changed = true;
		} else if (lastsShorterThan(that)) {
			if (that.amplifier == amplifier) {
				duration = that.duration;
				changed = true;
			} else if (hiddenEffect == null) {
				hiddenEffect = new class_1293(that);
			} else {
				hiddenEffect.method_5590(that);
			}
		}
		if (!that.ambient && ambient || changed) {
			ambient = that.ambient;
			changed = true;
		}
		if (that.showParticles != showParticles) {
			showParticles = that.showParticles;
			changed = true;
		}
		if (that.showIcon != showIcon) {
			showIcon = that.showIcon;
			changed = true;
		}
		return changed;
	}

	// update: one tick; runs the effect's tick behaviour when due, counts the duration down and
	// falls back to the hidden effect when this one ends. Returns whether the effect is still active.
	public boolean method_5585(class_1309 entity, Runnable overwriteCallback) {
		if (isActive()) {
			int clock = method_48559() ? ticksActive : duration;
			if (type.method_5552(clock, amplifier)) {
				method_5580(entity);
			}
			ticksActive++;
			updateDuration();
			if (duration == 0 && hiddenEffect != null) {
				copyFrom(hiddenEffect);
				hiddenEffect = hiddenEffect.hiddenEffect;
				overwriteCallback.run();
			}
		}
		return isActive();
	}

	private boolean isActive() {
		return method_48559() || duration > 0;
	}

	private void updateDuration() {
		if (hiddenEffect != null) {
			hiddenEffect.updateDuration();
		}
		if (!method_48559()) {
			duration--;
		}
	}

	// applyUpdateEffect
	public void method_5580(class_1309 entity) {
		if (isActive()) {
			type.method_5572(entity, amplifier);
		}
	}

	// getTranslationKey
	public String method_5586() {
		return type.method_5567();
	}

	// writeNbt (the effect is stored by its registry id)
	public class_2487 method_5582(class_2487 nbt) {
		class_2960 id = class_7923.field_41174.method_10221(type);
		nbt.method_10582("id", id == null ? "" : id.toString());
		nbt.method_10567("Amplifier", (byte) amplifier);
		nbt.method_10569("Duration", duration);
		nbt.method_10556("Ambient", ambient);
		nbt.method_10556("ShowParticles", showParticles);
		nbt.method_10556("ShowIcon", showIcon);
		if (hiddenEffect != null) {
			nbt.method_10566("HiddenEffect", hiddenEffect.method_5582(new class_2487()));
		}
		return nbt;
	}

	// fromNbt: null if the effect id is unknown
	public static class_1293 method_5583(class_2487 nbt) {
		class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
		class_1291 type = id == null ? null : class_7923.field_41174.method_10223(id);
		if (type == null) {
			return null;
		}
		class_1293 hidden = nbt.method_10573("HiddenEffect", 10) ? method_5583(nbt.method_10562("HiddenEffect")) : null;
		boolean showParticles = !nbt.method_10573("ShowParticles", 1) || nbt.method_10577("ShowParticles");
		boolean showIcon = nbt.method_10573("ShowIcon", 1) ? nbt.method_10577("ShowIcon") : showParticles;
		return new class_1293(type, nbt.method_10550("Duration"), Math.max(0, nbt.method_10571("Amplifier")), nbt.method_10577("Ambient"), showParticles, showIcon, hidden);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_1293 that && duration == that.duration && amplifier == that.amplifier && ambient == that.ambient
				&& showParticles == that.showParticles && showIcon == that.showIcon && type.equals(that.type);
	}

	@Override
	public int hashCode() {
		int h = type.hashCode();
		h = 31 * h + duration;
		h = 31 * h + amplifier;
		return 31 * h + (ambient ? 1 : 0);
	}

	@Override
	public String toString() {
		String s = method_5586() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (method_48559() ? "infinite" : duration);
		return s + (ambient ? ", Ambient" : "") + (showParticles ? "" : ", Particles: false") + (showIcon ? "" : ", Show Icon: false");
	}
}
