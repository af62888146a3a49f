package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's small 3D view: a camera on the -y side of the table, pitched down toward it, looking along +y
 * (x across the table, z up), and flat-shaded models drawn through it.
 * cameras.bin: short count, then for each camera five shorts in units of the loader's step:
 * distance, pitch, yaw, roll, height (angles: 256.0 is a full turn).
 */
public final class CameraData {
	public static int[] cameraDistances;
	public static int[][] cameraAngles;

	private static int near, focal, depthRange;
	private static int[] eye = new int[3];
	private static int pitchSin, pitchCos;
	private static int centerX, centerY;
	private static int[][] model;
	private static int[] world = new int[3];
	private static int[] screenA = new int[4], screenB = new int[4], screenC = new int[4];

	/** reads the cameras from index first on; returns how many were read */
	public static int loadCameraData(String path, int first, int step) {
		DataInputStream in = new DataInputStream(CameraData.class.getResourceAsStream(path));
		try {
			int count = in.readShort();
			cameraDistances = new int[first + count];
			cameraAngles = new int[first + count][4];
			for (int i = first; i < first + count; i++) {
				cameraDistances[i] = in.readShort() * step;
				for (int j = 0; j < 4; j++)
					cameraAngles[i][j] = in.readShort() * step;
			}
			in.close();
			return count;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** keeps four parameters in the matrix's first row */
	public static void buildMatrix(int[][] m, int a, int b, int c, int d) {
		m[0][0] = a;
		m[0][1] = b;
		m[0][2] = c;
		m[0][3] = d;
	}

	/** sets the view from camera (height, pitch, ...) and projection (near, focal length, distance, scale) parameters */
	public static void applyTransform(int[][] camera, int[][] projection, int height) {
		pitchSin = FixedPoint.sin(camera[0][1]);
		pitchCos = FixedPoint.cos(camera[0][1]);
		near = projection[0][0];
		focal = FixedPoint.mul(FixedPoint.mul(projection[0][1], projection[0][3]), GameScreen.scaleX);
		depthRange = projection[0][2] * 2;
		eye[0] = 0;
		eye[1] = -projection[0][2];
		eye[2] = height;
	}

	public static void setViewport(int x, int y, int width, int height) {
		centerX = (x + width / 2) << 16;
		centerY = (y + height / 2) << 16;
	}

	/** out: screen x, y (16.16) and a 0..1 depth; false when the point is behind the camera */
	public static boolean projectToScreen(int[] out, int[] point) {
		for (int i = 0; i < 3; i++) {
			world[i] = point[i];
			if (model != null)
				world[i] = FixedPoint.mul(point[0], model[0][i]) + FixedPoint.mul(point[1], model[1][i])
						+ FixedPoint.mul(point[2], model[2][i]) + model[3][i];
			world[i] -= eye[i];
		}
		int depth = FixedPoint.mul(world[1], pitchCos) - FixedPoint.mul(world[2], pitchSin);
		if (depth < near)
			return false;
		int up = FixedPoint.mul(world[1], pitchSin) + FixedPoint.mul(world[2], pitchCos);
		out[0] = centerX + FixedPoint.div(FixedPoint.mul(focal, world[0]), depth);
		out[1] = centerY - FixedPoint.div(FixedPoint.mul(focal, up), depth);
		out[2] = FixedPoint.clamp(FixedPoint.div(depth, depthRange), 0, FixedPoint.ONE);
		return true;
	}

	/** m: no rotation, moved to pos */
	public static void setTranslation(int[][] m, int[] pos) {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				m[i][j] = i == j ? FixedPoint.ONE : 0;
			m[3][i] = pos[i];
		}
	}

	/** turns m's axes by the angle in the x-z plane (the plane facing the camera) */
	public static void rotateYaw(int[][] m, int angle) {
		int c = FixedPoint.cos(angle), s = FixedPoint.sin(angle);
		for (int i = 0; i < 3; i++) {
			int x = m[i][0], z = m[i][2];
			m[i][0] = FixedPoint.mul(x, c) + FixedPoint.mul(z, s);
			m[i][2] = FixedPoint.mul(z, c) - FixedPoint.mul(x, s);
		}
	}

	/** the model matrix for the next drawModel, or null */
	public static void applyMatrix(int[][] m) {
		model = m;
	}

	/** fills the model's triangles in the current colour */
	public static void drawModel(Graphics g, int[][] vertices, short[] triangles) {
		for (int i = 0; i + 2 < triangles.length; i += 3) {
			if (projectToScreen(screenA, vertices[triangles[i]]) && projectToScreen(screenB, vertices[triangles[i + 1]])
					&& projectToScreen(screenC, vertices[triangles[i + 2]]))
				RenderUtil.drawTriangle(g, screenA[0] >> 16, screenA[1] >> 16, screenB[0] >> 16, screenB[1] >> 16,
						screenC[0] >> 16, screenC[1] >> 16);
		}
	}
}
