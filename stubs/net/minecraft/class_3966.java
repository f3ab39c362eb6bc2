// Stand-in for Minecraft's EntityHitResult (class_3966): the entity a ray hit and where.
package net.minecraft;

public class class_3966 {
}
