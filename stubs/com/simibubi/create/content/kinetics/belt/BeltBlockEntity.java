// Stand-in for Create's BeltBlockEntity: one segment of a belt; the controller (first) segment holds the belt's inventory.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import java.util.Set;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BeltBlockEntity extends class_2586 {
	// Create registers the belt block and its block entity type at start
	public static final class_2248 BELT = class_2378.method_10230(class_7923.field_41175, new class_2960("create", "belt"), new class_2248(false, 0.8F));
	public static final class_2591<BeltBlockEntity> TYPE = class_2378.method_10230(class_7923.field_41181, new class_2960("create", "belt"),
			new class_2591<>(BeltBlockEntity::new, () -> Set.of(BELT)));

	public int beltLength = 1;
	public int index;
	private final BeltInventory inventory = new BeltInventory();

	public BeltBlockEntity(class_2338 pos, class_2680 state) {
		super(TYPE, pos, state);
	}

	public boolean isController() {
		return index == 0;
	}

	public BeltInventory getInventory() {
		// Other segments get null here; Create hands back the controller's inventory.
		return isController() ? inventory : null;
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		nbt.method_10556("IsController", isController());
		nbt.method_10569("Length", beltLength);
		nbt.method_10569("Index", index);
		if (isController()) {
			nbt.method_10566("Inventory", inventory.write());
		}
	}

	@Override
	public void method_11014(class_2487 nbt) {
		read(nbt, false);
	}

	protected void read(class_2487 nbt, boolean clientPacket) {
		beltLength = nbt.method_10550("Length");
		index = nbt.method_10550("Index");
		if (isController() && nbt.method_10573("Inventory", 10)) {
			inventory.read(nbt.method_10562("Inventory"));
		}
	}

	// tells clients about the new data; the stand-in's client holds no blocks, so there is nothing to tell
	public void sendData() {
	}

	public void notifyUpdate() {
		method_5431();
		sendData();
	}
}
