/**
 * Animates a TransformGroup's origin (three values) or, when animatesRotation is set, its
 * axis-angle rotation (four values).
 */
public class KeyframeAnimation extends Element
{

	public boolean animatesRotation;
	public long startTime;
	public long duration;
	/**
	 * Ascending key times on a 0-to-1 scale; the constructor sets them to 0 and 1, which gives one
	 * segment.
	 */
	public float times[];
	/**
	 * values[i] is the key value at times[i], with three entries for an origin or four for an
	 * axis-angle rotation.
	 */
	public float values[][];
	public TransformGroup source;

	/**
	 * Maps elapsed time to a ratio clamped at 1 and writes the interpolated value into the
	 * transform's own array. Returns false once the ratio reaches 1 or when there is no target
	 * array. With duration 2000 and 500 ms elapsed, the ratio is 0.25.
	 */
	public final boolean advance()
	{
		float value[] = currentFrame();
		if (value == null)
			return false;
		long elapsed = System.currentTimeMillis() - startTime;
		float ratio = 0.0F;
		if (elapsed > 0L)
			ratio = (float)elapsed / (float)duration;
		if (ratio > 1.0F)
			ratio = 1.0F;
		float result[] = interpolate(ratio);
		System.arraycopy(result, 0, value, 0, value.length);
		return ratio != 1.0F;
	}

	public final float[] interpolate(float t)
	{
		float result[] = null;
		int segment;
		// Picks the first key time at or after t; a t past every key falls back to the last key.
		for (segment = 0; segment < times.length; segment++)
			if (times[segment] >= t)
				break;

		if (segment == times.length)
			segment--;
		if (!animatesRotation)
		{
			result = new float[3];
			// An exact key, or a t beyond the last key, copies that key; otherwise the pair of
			// keys around t is blended. With times {0, 1} and t = 0.25, segment is 1 and fraction
			// is 0.25.
			if (times[segment] <= t)
			{
				result[0] = values[segment][0];
				result[1] = values[segment][1];
				result[2] = values[segment][2];
			}
			else
			{
				float offset = times[segment] - times[segment - 1];
				float fraction = (t - times[segment - 1]) / offset;
				result[0] = values[segment - 1][0] + (values[segment][0] - values[segment - 1][0]) * fraction;
				result[1] = values[segment - 1][1] + (values[segment][1] - values[segment - 1][1]) * fraction;
				result[2] = values[segment - 1][2] + (values[segment][2] - values[segment - 1][2]) * fraction;
			}
		}
		else
		{
			result = new float[4];
			if (times[segment] <= t)
			{
				result[0] = values[segment][0];
				result[1] = values[segment][1];
				result[2] = values[segment][2];
				result[3] = values[segment][3];
			}
			else
			{
				float offset = times[segment] - times[segment - 1];
				float fraction = (t - times[segment - 1]) / offset;
				// rotations are interpolated as quaternions
				float slerped[] = Renderer3D.quatToAxisAngle(Renderer3D.slerp(Renderer3D.axisAngleToQuat(values[segment - 1]), Renderer3D.axisAngleToQuat(values[segment]), fraction));
				result[0] = slerped[0];
				result[1] = slerped[1];
				result[2] = slerped[2];
				result[3] = slerped[3];
			}
		}
		return result;
	}

	public final float[] currentFrame()
	{
		if (!animatesRotation)
			return source.origin;
		else
			return source.rotation;
	}

	/**
	 * Builds a two-key animation that runs from the transform's current value to the_values,
	 * starting now. the_values needs at least as many entries as the target array.
	 */
	public static final KeyframeAnimation create(TransformGroup the_transform, boolean quat, float the_values[], long the_duration)
	{
		KeyframeAnimation inst = new KeyframeAnimation();
		inst.source = the_transform;
		inst.animatesRotation = quat;
		inst.values = new float[2][the_values.length];
		System.arraycopy(the_values, 0, inst.values[1], 0, the_values.length);
		float current[] = inst.currentFrame();
		// Snapshots the start value so that later writes by advance don't move the first key.
		System.arraycopy(current, 0, inst.values[0], 0, current.length);
		inst.duration = the_duration;
		inst.startTime = System.currentTimeMillis();
		return inst;
	}

	public KeyframeAnimation()
	{
		times = new float[2];
		times[1] = 1.0F;
	}
}
