/**
 * Builds a 4x4 matrix that first translates a pivot to the origin and then rotates. The pivot is
 * this node's origin taken through the parent's world matrix. The rotation combines this node's
 * axis-angle with the parent's world rotation as quaternions and is then turned back into a
 * matrix. A separate step derives frustum half-extents from the field of view and from the scene's
 * size and aspect ratio.
 */
public class RotationTransform extends Element
{

	/**
	 * Axis-angle as x, y, z, with an angle in radians in the fourth slot.
	 */
	public float axis[];
	public float origin[];
	public float transform[][];
	public float rotation[][];
	public float fieldOfView = (float)Math.toRadians(100);
	public float frustumHalfWidth;
	public float frustumHalfHeight;
	public TransformGroup parent;
	public Renderer3D scene;
	public String label;
	public String sourceName;

	/**
	 * Rotation about a unit axis, with no translation. For axis (0, 0, 1) and angle pi/2 it gives
	 * m[0][1] = -1 and m[1][0] = 1.
	 */
	public final float[][] axisAngleMatrix(float aa[])
	{
		float m[][] = new float[4][4];
		float cosValue = (float)Math.cos(aa[3]);
		float sinValue = (float)Math.sin(aa[3]);
		float dotPart = 1.0F - cosValue;
		m[0][0] = dotPart * aa[0] * aa[0] + cosValue;
		m[0][1] = dotPart * aa[0] * aa[1] + sinValue * (aa[2] * -1F);
		m[0][2] = dotPart * aa[0] * aa[2] - sinValue * (aa[1] * -1F);
		m[1][0] = dotPart * aa[0] * aa[1] - sinValue * (aa[2] * -1F);
		m[1][1] = dotPart * aa[1] * aa[1] + cosValue;
		m[1][2] = dotPart * aa[1] * aa[2] + sinValue * (aa[0] * -1F);
		m[2][0] = dotPart * aa[0] * aa[2] + sinValue * (aa[1] * -1F);
		m[2][1] = dotPart * aa[1] * aa[2] - sinValue * (aa[0] * -1F);
		m[2][2] = dotPart * aa[2] * aa[2] + cosValue;
		m[3][3] = 1.0F;
		m[3][0] = 0.0F;
		m[3][1] = 0.0F;
		m[3][2] = 0.0F;
		m[0][3] = 0.0F;
		m[1][3] = 0.0F;
		m[2][3] = 0.0F;
		return m;
	}

	public final void updateTransform()
	{
		// The hierarchy is updated first so that parent.transformMatrix is current before the center
		// is taken from it.
		parent.updateTransformHierarchy();
		float center[] = Renderer3D.transformPoint(origin, parent.transformMatrix);
		float toOriginMatrix[][] = new float[4][4];
		toOriginMatrix[0][0] = 1.0F;
		toOriginMatrix[1][1] = 1.0F;
		toOriginMatrix[2][2] = 1.0F;
		toOriginMatrix[3][3] = 1.0F;
		toOriginMatrix[3][0] = -center[0];
		toOriginMatrix[3][1] = -center[1];
		toOriginMatrix[3][2] = -center[2];
		float currentRotQuat[] = parent.getWorldRotation();
		float thisQuat[] = Renderer3D.axisAngleToQuat(axis);
		float resultQuat[] = Renderer3D.quatMultiply(thisQuat, currentRotQuat);
		rotation = axisAngleMatrix(Renderer3D.quatToAxisAngle(resultQuat));
		transform = Renderer3D.multiplyMatrices(toOriginMatrix, rotation);
	}

	public final void updateFrustum()
	{
		// At the default 100 degrees, tan(50 degrees) is about 1.19, so each half-extent is a
		// little under the matching half of the aspect-scaled screen size.
		float tanfov = (float)Math.tan(fieldOfView / 2.0F);
		frustumHalfWidth = (scene.floatWidth / 2.0F * scene.aspectRatio) / tanfov;
		frustumHalfHeight = (scene.floatHeight / 2.0F) / tanfov;
	}

	public final String toString()
	{
		return label;
	}

	public RotationTransform(Renderer3D scene, TransformGroup parent)
	{
		this.parent = parent;
		this.scene = scene;
		this.transform = new float[4][4];
		this.rotation = new float[4][4];
	}
}
