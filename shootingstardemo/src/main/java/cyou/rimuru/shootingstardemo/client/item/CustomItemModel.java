package cyou.rimuru.shootingstardemo.client.item;

import com.mojang.serialization.MapCodec;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10515;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/**
 * The Stellar Remote's special item model, drawn by code: a dark body, its lit screen, a short antenna with a
 * gold star tip. Named by {@code assets/shooting_star_demo/items/stellar_remote.json} (type {@code minecraft:special}).
 */
@Environment(EnvType.CLIENT)
public final class CustomItemModel implements class_10515<Void> {
	public static final class_2960 ID = class_2960.method_60655(ShootingStarDemo.MOD_ID, "stellar_remote");
	public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

	private static final int BODY = 0xFF1C1A26;
	private static final int SCREEN = 0xFF6FD3FF;
	private static final int ANTENNA = 0xFF8C88A8;
	private static final int STAR = 0xFFFFD54A;

	@Override
	public void method_65694(Void data, class_811 displayContext, class_4587 matrices, class_4588 vertices,
			int light, int overlay, boolean glint) {
		Matrix4f pose = matrices.position();
		box(pose, vertices, 0.38f, 0.0f, 0.44f, 0.62f, 0.72f, 0.56f, BODY);
		box(pose, vertices, 0.42f, 0.40f, 0.56f, 0.58f, 0.64f, 0.57f, SCREEN);
		box(pose, vertices, 0.48f, 0.72f, 0.48f, 0.52f, 0.92f, 0.52f, ANTENNA);
		box(pose, vertices, 0.46f, 0.92f, 0.46f, 0.54f, 1.0f, 0.54f, STAR);
	}

	@Override
	public Void method_65695(class_1799 stack) {
		return null;
	}

	/** The six faces of a box, four vertices each. */
	private static void box(Matrix4f pose, class_4588 out, float x0, float y0, float z0, float x1, float y1, float z1, int color) {
		float[][] faces = {
				{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
				{x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
				{x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
				{x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
				{x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
				{x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
		for (float[] face : faces) {
			for (int i = 0; i < 12; i += 3) {
				out.method_22918(pose, face[i], face[i + 1], face[i + 2]).method_39415(color);
			}
		}
	}

	/** The model as the item asset names it; it has no fields. */
	public record Unbaked() implements class_10515.class_10516 {
		@Override
		public MapCodec<Unbaked> method_65694() {
			return CODEC;
		}

		@Override
		public class_10515<?> method_65695() {
			return new CustomItemModel();
		}
	}
}
