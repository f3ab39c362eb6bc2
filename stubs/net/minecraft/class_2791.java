// Stand-in for Minecraft's Chunk (class_2791): a 16x16 column of block states stored in 16-high sections.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class class_2791 implements class_1922 {
	protected final class_1923 pos;
	protected final class_5539 heightLimitView;
	// one array of 4096 states per 16-high section; null = all air
	protected final class_2680[][] sections;
	// per column: one above the highest non-air block (bottom Y when empty)
	protected final int[] heights = new int[256];
	protected boolean needsSaving;

	protected class_2791(class_1923 pos, class_5539 heightLimitView) {
		this.pos = pos;
		this.heightLimitView = heightLimitView;
		this.sections = new class_2680[heightLimitView.method_31605() >> 4][];
		java.util.Arrays.fill(this.heights, heightLimitView.method_31607());
	}

	public class_1923 method_12004() {
		return this.pos;
	}

	public abstract class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved);

	public int method_31605() {
		return this.heightLimitView.method_31605();
	}

	public int method_31607() {
		return this.heightLimitView.method_31607();
	}

	protected class_2680 getRaw(int x, int y, int z) {
		if (y < this.method_31607() || y >= this.method_31600()) {
			return class_2246.field_10124.method_9564();
		}
		class_2680[] section = this.sections[(y - this.method_31607()) >> 4];
		class_2680 state = section == null ? null : section[index(x, y, z)];
		return state == null ? class_2246.field_10124.method_9564() : state;
	}

	protected void setRaw(int x, int y, int z, class_2680 state) {
		int s = (y - this.method_31607()) >> 4;
		boolean air = state.method_26215();
		if (this.sections[s] == null) {
			if (air) {
				return;
			}
			this.sections[s] = new class_2680[4096];
		}
		this.sections[s][index(x, y, z)] = air ? null : state;
		int column = (z & 15) << 4 | (x & 15);
		if (!air && y + 1 > this.heights[column]) {
			this.heights[column] = y + 1;
		} else if (air && y + 1 == this.heights[column]) {
			int top = y;
			while (top > this.method_31607() && this.getRaw(x, top - 1, z).method_26215()) {
				top--;
			}
			this.heights[column] = top;
		}
	}

	private static int index(int x, int y, int z) {
		return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
	}

	// sampleHeightmap: Y of the first air block above the highest non-air block of the column
	public int getTopY(int x, int z) {
		return this.heights[(z & 15) << 4 | (x & 15)];
	}

	public void setNeedsSaving(boolean needsSaving) {
		this.needsSaving = needsSaving;
	}

	public boolean needsSaving() {
		return this.needsSaving;
	}

	// block data as NBT: a palette of block ids and one long[] per non-empty section (4 palette indices a long)
	public class_2487 writeBlocks() {
		// Minecraft's chunk NBT gives each section its own palette and packed data; one shared
		// palette with 16-bit indices is this stub's own layout.
		class_2487 nbt = new class_2487();
		List<class_2680> palette = new ArrayList<>();
		Map<class_2680, Integer> ids = new HashMap<>();
		palette.add(class_2246.field_10124.method_9564());
		ids.put(palette.get(0), 0);
		class_2487 sectionsNbt = new class_2487();
		for (int s = 0; s < this.sections.length; s++) {
			if (this.sections[s] == null) {
				continue;
			}
			long[] packed = new long[1024];
			for (int i = 0; i < 4096; i++) {
				class_2680 state = this.sections[s][i] == null ? palette.get(0) : this.sections[s][i];
				Integer id = ids.get(state);
				if (id == null) {
					id = palette.size();
					palette.add(state);
					ids.put(state, id);
				}
				packed[i >> 2] |= ((long) id & 0xFFFFL) << ((i & 3) * 16);
			}
			sectionsNbt.method_10564(Integer.toString(s), packed);
		}
		class_2499 paletteNbt = new class_2499();
		for (class_2680 state : palette) {
			paletteNbt.add(class_2512.method_10686(state));
		}
		nbt.method_10566("Palette", paletteNbt);
		nbt.method_10566("Sections", sectionsNbt);
		return nbt;
	}

	public void readBlocks(class_2487 nbt) {
		// Reads only what writeBlocks wrote, not Minecraft's chunk format.
		class_2499 paletteNbt = nbt.method_10554("Palette", 10);
		class_2680[] palette = new class_2680[paletteNbt.size()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = class_2512.method_10681(class_7923.field_41175.method_46771(), paletteNbt.method_10602(i));
		}
		class_2487 sectionsNbt = nbt.method_10562("Sections");
		for (String key : sectionsNbt.method_10541()) {
			int s = Integer.parseInt(key);
			long[] packed = sectionsNbt.method_10565(key);
			int baseY = this.method_31607() + (s << 4);
			for (int i = 0; i < 4096; i++) {
				int id = (int) ((packed[i >> 2] >>> ((i & 3) * 16)) & 0xFFFFL);
				this.setRaw(i & 15, baseY + (i >> 8), (i >> 4) & 15, palette[id]);
			}
		}
	}
}
