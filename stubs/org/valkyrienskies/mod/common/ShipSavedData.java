// Stand-in for Valkyrien Skies' ShipSavedData: the "vs_ship_data" persistent state of a world, holding its ship world.
package org.valkyrienskies.mod.common;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.bodies.properties.BodyKinematics;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl;

public class ShipSavedData extends class_18 {
	public static final String ID = "vs_ship_data";

	private final ServerShipWorld shipWorld = new ServerShipWorld(this::method_80);

	public static ShipSavedData get(class_3218 world) {
		return world.method_17983().method_17924(ShipSavedData::read, ShipSavedData::new, ID);
	}

	public ServerShipWorld getShipWorld() {
		return shipWorld;
	}

	// ships move without telling their world, so the ship data is written at every save
	@Override
	public boolean method_79() {
		return true;
	}

	@Override
	public class_2487 method_75(class_2487 nbt) {
		class_2499 ships = new class_2499();
		for (ServerShip ship : shipWorld.getAllShips()) {
			class_2487 tag = new class_2487();
			tag.method_10544("Id", ship.getId());
			tag.method_10582("Slug", ship.getSlug());
			tag.method_10582("Dimension", ship.getChunkClaimDimension());
			tag.method_10569("ClaimX", ship.getClaimChunkX());
			tag.method_10569("ClaimZ", ship.getClaimChunkZ());
			tag.method_10556("Static", ship.isStatic());
			BodyKinematics kinematics = ship.getKinematics();
			Quaterniondc rotation = kinematics.getTransform().getRotation();
			tag.method_10566("Rotation", vector(rotation.x(), rotation.y(), rotation.z(), rotation.w()));
			tag.method_10566("Position", vector(kinematics.getTransform().getPosition()));
			tag.method_10566("Scaling", vector(kinematics.getTransform().getScaling()));
			tag.method_10566("PositionInModel", vector(kinematics.getTransform().getPositionInModel()));
			tag.method_10566("Velocity", vector(kinematics.getVelocity()));
			tag.method_10566("Omega", vector(kinematics.getAngularVelocity()));
			ships.add(tag);
		}
		nbt.method_10566("Ships", ships);
		return nbt;
	}

	static ShipSavedData read(class_2487 nbt) {
		ShipSavedData data = new ShipSavedData();
		class_2499 ships = nbt.method_10554("Ships", 10);
		for (int i = 0; i < ships.size(); i++) {
			class_2487 tag = ships.method_10602(i);
			class_2487 r = tag.method_10562("Rotation");
			ServerShip ship = new ServerShip(tag.method_10537("Id"), tag.method_10558("Slug"), tag.method_10558("Dimension"),
					tag.method_10550("ClaimX"), tag.method_10550("ClaimZ"), new BodyTransformImpl(vector(tag.method_10562("Position")),
					new Quaterniond(r.method_10574("X"), r.method_10574("Y"), r.method_10574("Z"), r.method_10574("W")),
					vector(tag.method_10562("Scaling")), vector(tag.method_10562("PositionInModel"))));
			ship.setKinematics(ship.getTransform().withVelocity(vector(tag.method_10562("Velocity")), vector(tag.method_10562("Omega"))));
			ship.setStatic(tag.method_10577("Static"));
			data.shipWorld.load(ship);
		}
		return data;
	}

	private static class_2487 vector(Vector3dc v) {
		return vector(v.x(), v.y(), v.z(), 0.0);
	}

	private static class_2487 vector(double x, double y, double z, double w) {
		class_2487 tag = new class_2487();
		tag.method_10549("X", x);
		tag.method_10549("Y", y);
		tag.method_10549("Z", z);
		tag.method_10549("W", w);
		return tag;
	}

	private static Vector3d vector(class_2487 tag) {
		return new Vector3d(tag.method_10574("X"), tag.method_10574("Y"), tag.method_10574("Z"));
	}
}
