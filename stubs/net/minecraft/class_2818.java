// Stand-in for Minecraft's WorldChunk (class_2818): a loaded chunk of a world, with its block entities.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2818 extends class_2791 {
	final class_1937 field_12858;
	private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();

	public class_2818(class_1937 world, class_1923 pos) {
		super(pos, world);
		this.field_12858 = world;
	}

	@Override
	public class_2680 method_8320(class_2338 pos) {
		return this.getRaw(pos.method_10263(), pos.method_10264(), pos.method_10260());
	}

	@Override
	public class_2586 method_8321(class_2338 pos) {
		return this.blockEntities.get(pos);
	}

	// setBlockState: returns the old state, or null when nothing changed
	@Override
	public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
		class_2680 old = this.method_8320(pos);
		if (old.equals(state)) {
			return null;
		}
		// Unlike Minecraft, the old state's onStateReplaced and the new state's onBlockAdded are
		// not called, and no light update is scheduled.
		this.setRaw(pos.method_10263(), pos.method_10264(), pos.method_10260(), state);
		class_2248 block = state.method_26204();
		if (old.hasBlockEntity() && old.method_26204() != block) {
			this.removeBlockEntity(pos);
		}
		if (state.hasBlockEntity()) {
			class_2586 blockEntity = this.method_8321(pos);
			if (blockEntity == null || !blockEntity.method_11017().method_20526(state)) {
				blockEntity = block.method_10123(pos.method_10062(), state);
				if (blockEntity != null) {
					this.addBlockEntity(blockEntity);
				}
			} else {
				blockEntity.method_31664(state);
			}
		}
		this.needsSaving = true;
		return old;
	}

	public Map<class_2338, class_2586> method_12214() {
		return this.blockEntities;
	}

	// setBlockEntity: only where the block at that position carries a block entity
	public void addBlockEntity(class_2586 blockEntity) {
		class_2338 pos = blockEntity.method_11016();
		if (!this.method_8320(pos).hasBlockEntity()) {
			return;
		}
		blockEntity.method_31662(this.field_12858);
		blockEntity.method_10996();
		class_2586 old = this.blockEntities.put(pos.method_10062(), blockEntity);
		if (old != null && old != blockEntity) {
			old.method_11012();
		}
		this.needsSaving = true;
	}

	public void removeBlockEntity(class_2338 pos) {
		class_2586 old = this.blockEntities.remove(pos);
		if (old != null) {
			old.method_11012();
			this.needsSaving = true;
		}
	}

	public class_2487 writeNbt() {
		class_2487 nbt = this.writeBlocks();
		nbt.method_10569("xPos", this.pos.field_9181);
		nbt.method_10569("zPos", this.pos.field_9180);
		class_2499 list = new class_2499();
		for (class_2586 blockEntity : this.blockEntities.values()) {
			list.add(blockEntity.method_38244());
		}
		nbt.method_10566("block_entities", list);
		return nbt;
	}

	public void readNbt(class_2487 nbt) {
		this.readBlocks(nbt);
		class_2499 list = nbt.method_10554("block_entities", 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 be = list.method_10602(i);
			class_2338 pos = new class_2338(be.method_10550("x"), be.method_10550("y"), be.method_10550("z"));
			class_2586 blockEntity = class_2586.method_11005(pos, this.method_8320(pos), be);
			if (blockEntity != null) {
				this.addBlockEntity(blockEntity);
			}
		}
	}

	// the stand-in's terrain: bedrock at the bottom, stone up to y 60, dirt 61-62, grass at 63
	public void generateTerrain() {
		// The same flat fill goes into every chunk and dimension; Minecraft builds terrain through
		// the world's chunk generator.
		int bottom = this.method_31607();
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				this.setRaw(x, bottom, z, class_2246.field_9987.method_9564());
				for (int y = bottom + 1; y <= 60; y++) {
					this.setRaw(x, y, z, class_2246.field_10340.method_9564());
				}
				this.setRaw(x, 61, z, class_2246.field_10566.method_9564());
				this.setRaw(x, 62, z, class_2246.field_10566.method_9564());
				this.setRaw(x, 63, z, class_2246.field_10219.method_9564());
			}
		}
	}
}
