// Stand-in for Valkyrien Skies core's ServerShip: one ship, its shipyard claim, transform, velocity, flags and attachments.
package org.valkyrienskies.core.api.ships;

import java.util.HashMap;
import java.util.Map;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.bodies.properties.BodyKinematics;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;

public class ServerShip {
	// a claim is this many chunks square in the shipyard
	public static final int CLAIM_CHUNKS = 16;

	private final long id;
	private final String slug;
	private final String chunkClaimDimension;
	private final int claimChunkX;
	private final int claimChunkZ;
	private BodyTransform transform;
	private Vector3dc velocity = new Vector3d();
	private Vector3dc angularVelocity = new Vector3d();
	private boolean isStatic;
	private boolean needsUpdating;
	private final Map<Class<?>, Object> attachments = new HashMap<>();

	public ServerShip(long id, String slug, String chunkClaimDimension, int claimChunkX, int claimChunkZ, BodyTransform transform) {
		this.id = id;
		this.slug = slug;
		this.chunkClaimDimension = chunkClaimDimension;
		this.claimChunkX = claimChunkX;
		this.claimChunkZ = claimChunkZ;
		this.transform = transform;
	}

	public long getId() {
		return id;
	}

	public String getSlug() {
		return slug;
	}

	public String getChunkClaimDimension() {
		return chunkClaimDimension;
	}

	public int getClaimChunkX() {
		return claimChunkX;
	}

	public int getClaimChunkZ() {
		return claimChunkZ;
	}

	// does this ship's claim hold that shipyard chunk
	public boolean claimsChunk(int chunkX, int chunkZ) {
		return chunkX >= claimChunkX && chunkX < claimChunkX + CLAIM_CHUNKS && chunkZ >= claimChunkZ && chunkZ < claimChunkZ + CLAIM_CHUNKS;
	}

	public BodyTransform getTransform() {
		return transform;
	}

	public BodyKinematics getKinematics() {
		return transform.withVelocity(velocity, angularVelocity);
	}

	public void setKinematics(BodyKinematics kinematics) {
		this.transform = kinematics.getTransform();
		this.velocity = kinematics.getVelocity();
		this.angularVelocity = kinematics.getAngularVelocity();
	}

	// sets the transform and keeps the velocity
	public void unsafeSetTransform(BodyTransform transform) {
		this.transform = transform;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public void setNeedsUpdating(boolean needsUpdating) {
		this.needsUpdating = needsUpdating;
	}

	public <T> T getAttachment(Class<T> type) {
		return type.cast(attachments.get(type));
	}

	public <T> void saveAttachment(Class<T> type, T value) {
		if (value == null) {
			attachments.remove(type);
		} else {
			attachments.put(type, value);
		}
	}
}
