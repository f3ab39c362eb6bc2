/*
 * Drives the rollback with extra mod ids registered through Loader on an integrated Game in a
 * temporary folder. Each test registers its mods before the Game is built. It lets the host join
 * and waits for the BASE snapshot, then changes things. A rollback follows, either /kill and one
 * tick or /load_save, and the test asserts what went back and what was left as it was. removeMods
 * unregisters all four ids after every test so none carries into the next. The last test builds
 * the same ship objects with no mod registered and expects none of these paths.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2595;
import net.minecraft.class_2724;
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
import org.valkyrienskies.mod.common.entity.ShipMountingEntity;
import standin.loader.Loader;

/** The rollback with the stand-ins of Valkyrien Skies, Eureka, Create and Immersive Portals added, as Fabric would load them. */
class OtherModsRollbackTest {
	/**
	 * Every id a test here may register; removeMods unregisters each one, whether or not the test
	 * that just ran added it.
	 */
	private static final String[] MODS = {"valkyrienskies", "vs_eureka", "create", "imm_ptl_core"};

	@TempDir
	Path dir;

	/**
	 * JUnit runs this after each test, failed ones too, so a test that throws still leaves these
	 * ids unregistered.
	 */
	@AfterEach
	void removeMods() {
		for (String id : MODS) {
			Loader.removeMod(id);
		}
	}

	/**
	 * Three ships are checked: one moving with helm and control attachments, and one with
	 * non-uniform scaling (1, 1, 2), both existing at the snapshot. The third is built only after
	 * it.
	 */
	@Test
	void shipsGoBackToTheirSnapshotTransformAfterTheirHelmsAreZeroed() {
		Loader.addMod("valkyrienskies", "2.3.0");
		Loader.addMod("vs_eureka", "1.5.1");
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			ServerShipWorld ships = VSGameUtilsKt.getShipObjectWorld(world);
			String dimension = VSGameUtilsKt.getDimensionId(world);
			ServerShip ship = ships.createNewShipAtBlock(new Vector3i(10, 80, 10), false, 1.0, dimension);
			// The velocity (1, 0, 0) and angular velocity (0, 0.5, 0) set here before the snapshot
			// are what the asserts expect after the rollback, not the (6, 0, 0) set later.
			ship.setKinematics(ship.getTransform().withVelocity(new Vector3d(1, 0, 0), new Vector3d(0, 0.5, 0)));
			ServerShip stretched = ships.createNewShipAtBlock(new Vector3i(-20, 80, 10), false, 1.0, dimension);
			// Scaling (1, 1, 2) differs per axis, which the later asserts on this ship rely on.
			moveShip(stretched, new Vector3d(-19.5, 80.5, 10.5), new Vector3d(1, 1, 2), stretched.getTransform().getPositionInModel());
			// Both attachments are saved before the join, so the snapshot sees them; the values
			// set on them afterwards are what the rollback must zero.
			SeatedControllingPlayer helm = new SeatedControllingPlayer();
			ship.saveAttachment(SeatedControllingPlayer.class, helm);
			EurekaShipControl control = new EurekaShipControl();
			ship.saveAttachment(EurekaShipControl.class, control);
			// The join starts the BASE snapshot and this waits until it is written; every change
			// below comes after it.
			class_3222 player = game.joinHostAndAwaitBase();

			// After the snapshot: piloted off, turned, blocks added to both ships (their model centres move), a new ship built.
			helm.setForwardImpulse(1.0F);
			helm.setCruise(true);
			control.setPowerLinear(3.0);
			control.setCruising(true);
			// The model centre moves by 2 in x, so the assert can tell the live blocks' centre
			// from the one held at the snapshot.
			Vector3d shiftedCentre = new Vector3d(ship.getTransform().getPositionInModel()).add(2, 0, 0);
			moveShip(ship, new Vector3d(200, 90, 10), new Vector3d(1, 1, 1), shiftedCentre);
			ship.setKinematics(ship.getTransform().withVelocity(new Vector3d(6, 0, 0), new Vector3d()));
			Vector3d stretchedCentre = new Vector3d(stretched.getTransform().getPositionInModel()).add(0, 1, 0);
			moveShip(stretched, new Vector3d(-200, 90, 10), new Vector3d(1, 1, 2), stretchedCentre);
			// Built after the snapshot, so it has no snapshot entry; the last assert expects it
			// still registered under its own id.
			ServerShip built = ships.createNewShipAtBlock(new Vector3i(40, 80, 40), false, 1.0, dimension);
			// The death and one tick run the rollback; the asserts read the ships right after that
			// tick.
			game.run(player, "/kill");
			game.tick(1);

			// (10.5, 80.5, 10.5) is half a block past the creation block (10, 80, 10), the same
			// offset the stretched ship got from (-20, 80, 10). With the identity rotation this is
			// the snapshot transform, not (200, 90, 10) turned by moveShip.
			assertEquals(new Vector3d(10.5, 80.5, 10.5), ship.getTransform().getPosition());
			assertEquals(new Quaterniond(), ship.getTransform().getRotation());
			assertEquals(new Vector3d(1, 0, 0), ship.getKinematics().getVelocity());
			assertEquals(new Vector3d(0, 0.5, 0), ship.getKinematics().getAngularVelocity());
			// the teleport carries no model centre, so the ship keeps its live blocks' centre
			assertEquals(shiftedCentre, ship.getTransform().getPositionInModel());
			// one scale cannot say (1, 1, 2): the teleport is given none, and the ship keeps its own scale and centre
			assertEquals(new Vector3d(-19.5, 80.5, 10.5), stretched.getTransform().getPosition());
			assertEquals(new Vector3d(1, 1, 2), stretched.getTransform().getScaling());
			assertEquals(stretchedCentre, stretched.getTransform().getPositionInModel());
			// The helm and the control must read zero impulse, zero power and no cruising, undoing
			// the values set after the snapshot.
			assertEquals(0.0F, helm.getForwardImpulse());
			assertFalse(helm.getCruise());
			assertEquals(0.0, control.getPowerLinear());
			assertFalse(control.isCruising());
			// the ship data is Valkyrien Skies' own: not rolled back
			assertSame(built, VSGameUtilsKt.getShipObjectWorld(world).getAllShips().getById(built.getId()));
		}
	}

	@Test
	void shipyardBlockEntitiesAreLeftToTheShip() {
		Loader.addMod("valkyrienskies", "2.3.0");
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			// edge is the shipyard's start chunk times 16. It places the land chest at edge - 10
			// and the shipyard chest at edge + 2, on the same z (edge + 8) as the spawn at edge -
			// 8.
			int edge = ServerShipWorld.SHIPYARD_START_CHUNK * 16;
			((net.minecraft.class_5269) world.method_8401()).setSpawnPos(new class_2338(edge - 8, 100, edge + 8), 0.0F);
			class_2595 land = chestWithDiamond(world, new class_2338(edge - 10, 100, edge + 8));
			class_2595 shipyard = chestWithDiamond(world, new class_2338(edge + 2, 100, edge + 8));
			class_3222 player = game.joinHostAndAwaitBase();

			// cleared as a block replacement clears it, which tells no change hook
			land.method_5448();
			shipyard.method_5448();
			// The land chest's block entity is looked up again and must hold chestWithDiamond's
			// item in slot 0. The shipyard chest must be the very same instance with method_5442
			// true.
			game.run(player, "/load_save");

			assertEquals(class_1802.field_8477, ((class_2595) world.method_8321(land.method_11016())).method_5438(0).method_7909());
			assertSame(shipyard, world.method_8321(shipyard.method_11016()));
			assertTrue(shipyard.method_5442());
		}
	}

	/**
	 * A pre-release version string checks that the warning quotes the version exactly as
	 * registered.
	 */
	@Test
	void joiningWithValkyrienSkiesLoadedWarnsWithItsVersion() {
		Loader.addMod("valkyrienskies", "2.3.0-beta.5");
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			assertTrue(messages(player).contains("Valkyrien Skies 2.3.0-beta.5 is loaded: ships may not be rolled back reliably"));
		}
	}

	/**
	 * A seat is placed at the ship's model centre and the host mounted on it. After a tick the
	 * seat must be the controller and the control's seated player the host.
	 */
	@Test
	void eurekaHelmIsGivenBackToTheMountedPlayerEachTick() {
		Loader.addMod("valkyrienskies", "2.3.0");
		Loader.addMod("vs_eureka", "1.5.1");
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			ServerShip ship = VSGameUtilsKt.getShipObjectWorld(world).createNewShipAtBlock(new Vector3i(10, 80, 10), false, 1.0,
					VSGameUtilsKt.getDimensionId(world));
			EurekaShipControl control = new EurekaShipControl();
			ship.saveAttachment(EurekaShipControl.class, control);
			ShipMountingEntity seat = ShipMountingEntity.TYPE.method_5883(world);
			org.joml.Vector3dc helm = ship.getTransform().getPositionInModel();
			seat.method_5814(helm.x(), helm.y(), helm.z());
			world.method_8649(seat);
			class_3222 player = game.joinHostAndAwaitBase();
			player.method_5873(seat, true);

			game.tick(1);
			assertTrue(seat.isController());
			assertSame(player, control.getSeatedPlayer());
			// Clearing the seated player shows it is set back on the following tick, not only once
			// when mounting.
			control.setSeatedPlayer(null);
			game.tick(1);
			assertSame(player, control.getSeatedPlayer());
		}
	}

	/**
	 * The belt gets one item ticked onto it and a second added without a tick before the snapshot,
	 * which the asserts expect back. A contraption and the block at drilled are placed before the
	 * join as well.
	 */
	@Test
	void createContraptionsAreDiscardedAndBeltsKeepTheirEntityWithTheSnapshotItems() {
		Loader.addMod("create", "0.5.1.f");
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 beltPos = new class_2338(3, 100, 3);
			world.method_8652(beltPos, BeltBlockEntity.BELT.method_9564(), 3);
			BeltBlockEntity belt = (BeltBlockEntity) world.method_8321(beltPos);
			BeltInventory inventory = belt.getInventory();
			inventory.addItem(item(class_1802.field_8477, 0.5F));
			// This tick comes between the two adds, so at the snapshot the first item has been
			// ticked and the second has not.
			inventory.tick();
			inventory.addItem(item(class_1802.field_8831, 0.8F));
			// a drill on a contraption out of the snapshot's entity range
			OrientedContraptionEntity contraption = OrientedContraptionEntity.TYPE.method_5883(world);
			contraption.method_5814(300.5, 100, 0.5);
			world.method_8649(contraption);
			// The block next to the contraption is set before the snapshot and replaced after it,
			// so the assert sees whether it was restored.
			class_2338 drilled = new class_2338(301, 100, 0);
			world.method_8652(drilled, class_2246.field_10340.method_9564(), 3);
			class_3222 player = game.joinHostAndAwaitBase();

			// After the snapshot a tick runs and item 1 is removed, then another tick. A new
			// insert and a removal of item 0 follow with no tick after them, and the rollback must
			// leave neither queued.
			inventory.tick();
			inventory.remove(inventory.getTransportedItems().get(1));
			inventory.tick();
			inventory.addItem(item(class_1802.field_8229, 0.1F));
			inventory.remove(inventory.getTransportedItems().get(0));
			world.method_8652(drilled, class_2246.field_10124.method_9564(), 3);
			game.run(player, "/load_save");

			// The contraption must report method_31481 true, while the belt keeps its block entity
			// instance.
			assertTrue(contraption.method_31481());
			assertEquals(class_2246.field_10340, world.method_8320(drilled).method_26204());
			assertSame(belt, world.method_8321(beltPos));
			// the item queued at the snapshot is in the snapshot, in belt order; neither the insert nor the removal stays queued
			assertEquals(List.of(class_1802.field_8831, class_1802.field_8477),
					inventory.getTransportedItems().stream().map(stack -> stack.stack.method_7909()).toList());
			assertEquals(0, inventory.queuedChanges());
		}
	}

	/**
	 * The test counts class_2724 packets through dieInTheNether. The first death expects none, and
	 * the second, after the border calls, expects one. Both deaths must still end in the overworld
	 * at the point read after the join.
	 */
	@Test
	void crossDimensionRollbackGoesThroughPortalApiAndElseTheGamesTeleport() {
		Loader.addMod("imm_ptl_core", "3.3.9");
		try (Game game = Game.integrated(dir)) {
			class_3218 overworld = game.server.method_30002();
			class_3218 nether = game.server.method_3847(class_1937.field_25180);
			class_3222 player = game.joinHostAndAwaitBase();
			class_243 point = player.method_19538();

			// No world-change packet means the player was moved without the game's own teleport
			// sending one.
			assertEquals(0, dieInTheNether(game, player, nether));
			assertSame(overworld, player.method_51469());
			assertEquals(point, player.method_19538());

			game.tick(10);
			// Immersive Portals refuses a point outside the world border; the game's own teleport does not
			overworld.method_8621().method_11978(5000, 5000);
			overworld.method_8621().method_11969(16);
			// One packet now: the rollback fell back to the game's teleport and still lands on the
			// same overworld point.
			assertEquals(1, dieInTheNether(game, player, nether));
			assertSame(overworld, player.method_51469());
			assertEquals(point, player.method_19538());
		}
	}

	/**
	 * A ship and helm are built with no mod id registered. The join must send no message naming
	 * the mod, and the death in the nether comes back with one world-change packet. The ship keeps
	 * its moved position and the helm its impulse.
	 */
	@Test
	void withoutTheseModsTheRollbackTakesNoneOfTheirPaths() {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			ServerShip ship = VSGameUtilsKt.getShipObjectWorld(world).createNewShipAtBlock(new Vector3i(10, 80, 10), false, 1.0,
					VSGameUtilsKt.getDimensionId(world));
			SeatedControllingPlayer helm = new SeatedControllingPlayer();
			ship.saveAttachment(SeatedControllingPlayer.class, helm);
			class_3222 player = game.joinHostAndAwaitBase();
			assertTrue(messages(player).stream().noneMatch(message -> message.contains("Valkyrien Skies")));

			helm.setForwardImpulse(1.0F);
			moveShip(ship, new Vector3d(200, 90, 10), new Vector3d(1, 1, 1), ship.getTransform().getPositionInModel());
			assertEquals(1, dieInTheNether(game, player, game.server.method_3847(class_1937.field_25180)));

			assertSame(world, player.method_51469());
			assertEquals(new Vector3d(200, 90, 10), ship.getTransform().getPosition());
			assertEquals(1.0F, helm.getForwardImpulse());
		}
	}

	// goes to the nether, dies there and is rolled back; answers how many times its client was moved into another world since
	private static int dieInTheNether(Game game, class_3222 player, class_3218 nether) {
		// The move to the nether comes before the packet log is cleared, so only what /kill and
		// the tick send is counted.
		player.method_14251(nether, 0.5, 100, 0.5, 0.0F, 0.0F);
		player.field_13987.sentPackets.clear();
		game.run(player, "/kill");
		game.tick(1);
		// Read after one tick, the one in which the rollback has run by the time the tests assert.
		return player.field_13987.sentPackets(class_2724.class).size();
	}

	/**
	 * Places the block with flags 3, reads back its block entity and puts one
	 * class_1802.field_8477 in slot 0; the cast throws if the placed block has a block entity of
	 * another class.
	 */
	private static class_2595 chestWithDiamond(class_3218 world, class_2338 pos) {
		world.method_8652(pos, class_2246.field_10034.method_9564(), 3);
		class_2595 chest = (class_2595) world.method_8321(pos);
		chest.method_5447(0, new class_1799(class_1802.field_8477));
		return chest;
	}

	/**
	 * Wraps one item at the given beltPosition; the positions 0.5, 0.8 and 0.1 used above set
	 * where each item sits on the belt.
	 */
	private static TransportedItemStack item(net.minecraft.class_1792 item, float beltPosition) {
		TransportedItemStack stack = new TransportedItemStack(new class_1799(item));
		stack.beltPosition = beltPosition;
		return stack;
	}

	/**
	 * All messages the player received as plain strings, in the list's order; lastMessage in Game
	 * reads the last of the same list.
	 */
	private static List<String> messages(class_3222 player) {
		return player.receivedMessages.stream().map(net.minecraft.class_2561::getString).toList();
	}

	/**
	 * Sets the transform directly, always with a 0.5 radian turn about Y, so any moved ship
	 * differs from the identity rotation the ship test expects after rollback.
	 */
	private static void moveShip(ServerShip ship, Vector3d position, Vector3d scaling, org.joml.Vector3dc positionInModel) {
		ship.unsafeSetTransform(new BodyTransformImpl(position, new Quaterniond().rotateY(0.5), scaling, positionInModel));
	}
}
