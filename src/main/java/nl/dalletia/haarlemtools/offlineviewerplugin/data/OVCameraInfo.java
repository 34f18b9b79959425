/*
 * Keeps a camera's lens, mounting and image-size values alongside radar mounting values, and
 * derives lens angles, chip sizes and a 12-element camera matrix from the camera values. Changing
 * the focal length or the image size recomputes the lens values and then the matrix. Changing a
 * camera offset, yaw, pitch or roll recomputes only the matrix, and radar values are only stored
 * and returned. Camera setters skip the work when the new value equals the old one. Nothing is
 * computed at construction, so until a setter changes a value the derived fields keep their
 * initial values and the matrix holds only zeros.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.data;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;

public class OVCameraInfo {
	private double gCameraFocalLength = 8.5;
	private double gCameraFocalLengthMillimeters = 85.0;
	private double gCameraLensAzi = 0.0;
	private double gCameraLensElev = 0.0;	
	private double gCameraChipWidth = 0.0;
	private double gCameraChipHeight = 0.0;
	private double gCameraChipWidthMillimeters = 0.0;
	private double gCameraChipHeightMillimeters = 0.0;
	private double gCameraOffsetX = 0.0;
	private double gCameraOffsetY = 0.0;
	private double gCameraOffsetZ = 0.0;
	private double gCameraYaw = 0.0;
	private double gCameraPitch = 0.0;
	private double gCameraRoll = 0.0;
	private double gRadarOffsetX = 0.0;
	private double gRadarOffsetY = 0.0;
	private double gRadarOffsetZ = 0.0;
	private double gRadarYawApproaching = 0.0;
	private double gRadarYawReceding = 0.0;
	private double gRadarPitch = 0.0;
	private double gRadarRoll = 0.0;
	private double gImageWidth = 5120.0;
	private double gImageHeight = 3840.0;
	/**
	 * A final field, so this one array, with 12 elements, is the only array ever passed to
	 * MakeCamMatrix for this object's lifetime.
	 */
	private final double[] gCameraMatrix = new double[12];

	/**
	 * The focal length times 1000 gives the millimetre value, and each chip side is 6.4 per
	 * thousand pixels, so the default 5120 by 3840 image gives 32.768 by 24.576. Each angle is
	 * twice the arctangent of half the chip side over that millimetre value, converted by
	 * angleToDegrees, minus 0.5. A zero focal length makes the ratio infinite rather than
	 * throwing; if an image side is also zero the ratio is 0/0, and NaN flows into every result.
	 */
	private void updateLens()
	{
		/* Determine the visible angle in degrees, minus 0.5 degrees.	*/
		gCameraFocalLengthMillimeters = getCameraFocalLength() * 1000.0;
		double chipW = ((6.4 * getImageWidth()) / 1000), chipH = ((6.4 * getImageHeight()) / 1000);

		gCameraLensAzi = JGSMDHMath.angleToDegrees(2.0 * Math.atan(chipW / (2.0 * gCameraFocalLengthMillimeters))) - 0.5;
		gCameraLensElev = JGSMDHMath.angleToDegrees(2.0 * Math.atan(chipH / (2.0 * gCameraFocalLengthMillimeters))) - 0.5;

	        // These are cosines of half of each view angle. Because length2 is cosYawRad squared
	        // times lengthSide squared, the width root below equals |lengthSide| times sqrt(1 -
	        // cosYawRad²), and the height root equals |lengthTop| times sqrt(1 - cosPitchRad²).
	        double cosYawRad = Math.cos(JGSMDHMath.angleToRadians(gCameraLensAzi) / 2.0);
        	double cosPitchRad = Math.cos(JGSMDHMath.angleToRadians(gCameraLensElev) / 2.0);
	        double lengthSide = cosPitchRad * gCameraFocalLengthMillimeters;
	        double lengthTop = cosYawRad * gCameraFocalLengthMillimeters;
	        double length2 = Math.pow(cosYawRad * lengthSide, 2.0);

	        // Both millimetre chip sizes are scaled by 2.055, and the plain pair is always the
	        // millimetre pair divided by 1000.
	        gCameraChipWidthMillimeters = Math.sqrt(Math.pow(lengthSide, 2.0) - length2) * 2.055;
	        gCameraChipHeightMillimeters = Math.sqrt(Math.pow(lengthTop, 2.0) - length2) * 2.055;
	        gCameraChipWidth = gCameraChipWidthMillimeters / 1000;
	        gCameraChipHeight = gCameraChipHeightMillimeters / 1000;

	}

	/**
	 * Gathers the camera offsets, the yaw, pitch and roll converted by GSMDHMath.angleToRadians,
	 * the image size as sensor size and the focal length as stored (not in millimetres). It passes
	 * them with gCameraMatrix to MakeCamMatrix. None of the fields written by updateLens are read
	 * here, so their order in the setters does not affect the matrix.
	 */
	private void updateCameraMatrix()
	{
		double CamXpos = getCameraOffsetX();
		double CamYpos = getCameraOffsetY();
		double CamZpos = getCameraOffsetZ();
		double CamYaw = GSMDHMath.angleToRadians(getCameraYaw());
		double CamPitch = GSMDHMath.angleToRadians(getCameraPitch());
		double CamRoll = GSMDHMath.angleToRadians(getCameraRoll());
		double SensorWidth = getImageWidth();
		double SensorHeight = getImageHeight();
		double F_lens = getCameraFocalLength() ;
	        GSMDHMath.MakeCamMatrix(CamXpos, CamYpos, CamZpos, CamYaw, CamPitch, CamRoll, SensorWidth, SensorHeight, F_lens, gCameraMatrix);
	}

	/**
	 * An unchanged value skips both recomputations. NaN never compares equal, so setting NaN
	 * recomputes on every call.
	 */
	public void setCameraFocalLength(double value)
	{
		if (this.gCameraFocalLength != value) {
			this.gCameraFocalLength = value;

			updateLens();
			updateCameraMatrix();
		}
	}
	public double getCameraFocalLength()
	{
		return this.gCameraFocalLength;
	}

	public double getCameraFocalLengthInMillimeters()
	{
		return this.gCameraFocalLengthMillimeters;
	}

	public double getCameraLensAzi()
	{
		return this.gCameraLensAzi;
	}

	public double getCameraLensElev()
	{
		return this.gCameraLensElev;
	}

	public double getCameraChipWidth()
	{
		return this.gCameraChipWidth;
	}

	public double getCameraChipHeight()
	{
		return this.gCameraChipHeight;
	}

	public double getCameraChipWidthInMillimeters()
	{
		return this.gCameraChipWidthMillimeters;
	}

	public double getCameraChipHeightInMillimeters()
	{
		return this.gCameraChipHeightMillimeters;
	}

	/**
	 * Offsets and angles feed only the matrix, so these setters skip updateLens.
	 */
	public void setCameraOffsetX(double value)
	{
		if(this.gCameraOffsetX != value) {
			this.gCameraOffsetX = value;
			updateCameraMatrix();
		}
	}
	public double getCameraOffsetX()
	{
		return this.gCameraOffsetX;
	}

	public void setCameraOffsetY(double value)
	{
		if(this.gCameraOffsetY != value) {
			this.gCameraOffsetY = value;
			updateCameraMatrix();
		}
	}
	public double getCameraOffsetY()
	{
		return this.gCameraOffsetY;
	}

	public void setCameraOffsetZ(double value)
	{
		if(this.gCameraOffsetZ != value) {
			this.gCameraOffsetZ = value;
			updateCameraMatrix();
		}
	}
	public double getCameraOffsetZ()
	{
		return this.gCameraOffsetZ;
	}

	public void setCameraYaw(double value)
	{
		if(this.gCameraYaw != value) {
			this.gCameraYaw = value;
			updateCameraMatrix();
		}
	}
	public double getCameraYaw()
	{
		return this.gCameraYaw;
	}

	public void setCameraPitch(double value)
	{
		if(this.gCameraPitch != value) {
			this.gCameraPitch = value;
			updateCameraMatrix();
		}
	}
	public double getCameraPitch()
	{
		return this.gCameraPitch;
	}

	public void setCameraRoll(double value)
	{
		if(this.gCameraRoll != value) {
			this.gCameraRoll = value;
			updateCameraMatrix();
		}
	}
	public double getCameraRoll()
	{
		return this.gCameraRoll;
	}

	/**
	 * Radar values take no part in either computation, so their setters just store the value, even
	 * when it is unchanged.
	 */
	public void setRadarOffsetX(double value)
	{
		this.gRadarOffsetX = value;
	}
	public double getRadarOffsetX()
	{
		return this.gRadarOffsetX;
	}

	public void setRadarOffsetY(double value)
	{
		this.gRadarOffsetY = value;
	}
	public double getRadarOffsetY()
	{
		return this.gRadarOffsetY;
	}

	public void setRadarOffsetZ(double value)
	{
		this.gRadarOffsetZ = value;
	}
	public double getRadarOffsetZ()
	{
		return this.gRadarOffsetZ;
	}

	public void setRadarYawApproaching(double value)
	{
		this.gRadarYawApproaching = value;
	}
	public double getRadarYawApproaching()
	{
		return this.gRadarYawApproaching;
	}

	public void setRadarYawReceding(double value)
	{
		this.gRadarYawReceding = value;
	}
	public double getRadarYawReceding()
	{
		return this.gRadarYawReceding;
	}

	public void setRadarPitch(double value)
	{
		this.gRadarPitch = value;
	}
	public double getRadarPitch()
	{
		return this.gRadarPitch;
	}

	public void setRadarRoll(double value)
	{
		this.gRadarRoll = value;
	}
	public double getRadarRoll()
	{
		return this.gRadarRoll;
	}

	public void setImageWidth(double value)
	{
		// Image size changes refresh the lens values and rebuild the matrix, which uses the image
		// size.
		if(this.gImageWidth != value) {
			this.gImageWidth = value;
			updateLens();
			updateCameraMatrix();
		}
	}
	public double getImageWidth()
	{
		return this.gImageWidth;
	}
	public void setImageHeight(double value)
	{
		if(this.gImageHeight != value) {
			this.gImageHeight = value;
			updateLens();
			updateCameraMatrix();
		}
	}
	public double getImageHeight()
	{
		return this.gImageHeight;
	}

	/**
	 * Returns the internal array itself, not a copy, so a caller that writes to its elements
	 * changes this object's matrix.
	 */
	public double[] getCameraMatrix()
	{
		return this.gCameraMatrix;
	}
}
