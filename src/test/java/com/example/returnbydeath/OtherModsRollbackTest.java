package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl;
import org.valkyrienskies.eureka.ship.EurekaShipControl;
import org.valkyrienskies.mod.api.SeatedControllingPlayer;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import standin.loader.Loader;

/** The rollback with the stand-ins of Valkyrien Skies, Eureka, Create and Immersive Portals added, as Fabric would load them. */
class OtherModsRollbackTest {
	private static final String[] MODS = {"valkyrienskies", "vs_eureka", "create", "imm_ptl_core"};

	@TempDir
	Path dir;

	@AfterEach
	void removeMods() {
		for (String id : MODS) {
			Loader.removeMod(id);
		}
	}

	@Test
	void shipsGoBackToTheirSnapshotTransformAfterTheirHelmsAreZeroed() {
		Loader.addMod("valkyrienskies", "2.3.0");
		Loader.addMod("vs_eureka", "1.5.1");
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			ServerShipWorld ships = VSGameUtilsKt.getShipObjectWorld(world);
			String dimension = VSGameUtilsKt.getDimensionId(world);
			ServerShip ship = ships.createNewShipAtBlock(new Vector3i(10, 80, 10), false, 1.0, dimension);
			ship.setKinematics(ship.getTransform().withVelocity(new Vector3d(1, 0, 0), new Vector3d(0, 0.5, 0)));
			ServerShip stretched = ships.createNewShipAtBlock(new Vector3i(-20, 80, 10), false, 1.0, dimension);
			moveShip(stretched, new Vector3d(-19.5, 80.5, 10.5), new Vector3d(1, 1, 2), stretched.getTransform().getPositionInModel());
			Vector3d stretchedCentre = new Vector3d(stretched.getTransform().getPositionInModel());
			SeatedControllingPlayer helm = new SeatedControllingPlayer();
			ship.saveAttachment(SeatedControllingPlayer.class, helm);
			EurekaShipControl control = new EurekaShipControl();
			ship.saveAttachment(EurekaShipControl.class, control);
			class_3222 player = game.joinLocal("Host");

			// After the snapshot: piloted off, turned, blocks added to both ships (their model centres move), a new ship built.
			helm.setForwardImpulse(1.0F);
			helm.setCruise(true);
			control.setPowerLinear(3.0);
			control.setCruising(true);
			Vector3d shiftedCentre = new Vector3d(ship.getTransform().getPositionInModel()).add(2, 0, 0);
			moveShip(ship, new Vector3d(200, 90, 10), new Vector3d(1, 1, 1), shiftedCentre);
			ship.setKinematics(ship.getTransform().withVelocity(new Vector3d(6, 0, 0), new Vector3d()));
			moveShip(stretched, new Vector3d(-200, 90, 10), new Vector3d(1, 1, 2), new Vector3d(stretchedCentre).add(0, 1, 0));
			ServerShip built = ships.createNewShipAtBlock(new Vector3i(40, 80, 40), false, 1.0, dimension);
			game.run(player, "/kill");
			game.tick(1);

			assertEquals(new Vector3d(10.5, 80.5, 10.5), ship.getTransform().getPosition());
			assertEquals(new Quaterniond(), ship.getTransform().getRotation());
			assertEquals(new Vector3d(1, 0, 0), ship.getKinematics().getVelocity());
			assertEquals(new Vector3d(0, 0.5, 0), ship.getKinematics().getAngularVelocity());
			// the teleport carries no model centre, so the ship keeps its live blocks' centre
			assertEquals(shiftedCentre, ship.getTransform().getPositionInModel());
			// one scale cannot say (1, 1, 2): that ship's transform is set directly, model centre and all
			assertEquals(new Vector3d(-19.5, 80.5, 10.5), stretched.getTransform().getPosition());
			assertEquals(new Vector3d(1, 1, 2), stretched.getTransform().getScaling());
			assertEquals(stretchedCentre, stretched.getTransform().getPositionInModel());
			assertEquals(0.0F, helm.getForwardImpulse());
			assertFalse(helm.getCruise());
			assertEquals(0.0, control.getPowerLinear());
			assertFalse(control.isCruising());
			// the ship data is Valkyrien Skies' own: not rolled back
			assertSame(built, VSGameUtilsKt.getShipObjectWorld(world).getAllShips().getById(built.getId()));
		}
	}

	private static void moveShip(ServerShip ship, Vector3d position, Vector3d scaling, org.joml.Vector3dc positionInModel) {
		ship.unsafeSetTransform(new BodyTransformImpl(position, new Quaterniond().rotateY(0.5), scaling, positionInModel));
	}
}
