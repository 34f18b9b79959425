/*
 * An immutable 3D point. asArray builds a new array on each call, and the integer getters round
 * with Math.round, so 2.5 gives 3 and -2.5 gives -2.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.data;

public class OVPoint3D
{

	private final double gX;
	private final double gY;
	private final double gZ;

	public OVPoint3D(double X, double Y, double Z) {
		this.gX = X;
		this.gY = Y;
		this.gZ = Z;
	}

	public double[] asArray() {
		return new double[] {this.gX, this.gY, this.gZ};
	}

	public double getX() {
		return this.gX;
	}
	public int getXAsInteger() {
		return (int)Math.round(this.gX);
	}

	public double getY() {
		return this.gY;
	}
	public int getYAsInteger() {
		return (int)Math.round(this.gY);
	}

	public double getZ() {
		return this.gZ;
	}
	public int getZAsInteger() {
		return (int)Math.round(this.gZ);
	}
}
