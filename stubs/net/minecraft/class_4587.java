// Stand-in for Minecraft's MatrixStack (class_4587): a stack of JOML position matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
	private final Deque<class_4665> stack = new ArrayDeque<>();

	public class_4587() {
		stack.addLast(new class_4665(new Matrix4f()));
	}

	public void method_46416(float x, float y, float z) {
		stack.getLast().positionMatrix.translate(x, y, z);
	}

	public void method_22905(float x, float y, float z) {
		stack.getLast().positionMatrix.scale(x, y, z);
	}

	public void method_22907(Quaternionf rotation) {
		stack.getLast().positionMatrix.rotate(rotation);
	}

	public void method_22903() {
		stack.addLast(new class_4665(new Matrix4f(stack.getLast().positionMatrix)));
	}

	public void method_22909() {
		if (stack.size() == 1) {
			throw new IllegalStateException("Pop on an empty matrix stack");
		}
		stack.removeLast();
	}

	public class_4665 method_23760() {
		return stack.getLast();
	}

	public static final class class_4665 {
		/**
		 * Only the position matrix is kept; vanilla's entries also carry a normal matrix that
		 * push, scale and rotation update.
		 */
		final Matrix4f positionMatrix;

		class_4665(Matrix4f positionMatrix) {
			this.positionMatrix = positionMatrix;
		}

		public Matrix4f method_23761() {
			return positionMatrix;
		}
	}
}
