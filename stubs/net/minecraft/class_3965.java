// Stand-in for Minecraft's BlockHitResult (class_3965): the block a player aimed at.
package net.minecraft;

public class class_3965 {
	private final class_243 pos;
	private final class_2338 blockPos;
	private final boolean missed;

	public class_3965(class_243 pos, class_2338 blockPos, boolean missed) {
		this.pos = pos;
		this.blockPos = blockPos;
		this.missed = missed;
	}

	public class_2338 method_17777() {
		return this.blockPos;
	}
}
