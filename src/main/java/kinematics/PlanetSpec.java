package kinematics;

/* 
 * orbital elements, colour and rotation data of one body, as listed in PlanetCatalog 
 */
public class PlanetSpec {
	public final int index;
	public final String name;
	/* display colour */
	public final int color;
	public final double eccentricity;
	public final double semiMajorAxis;
	/* the angles are in radians */
	public final double inclination;
	public final double ascendingNode;
	public final double argOfPerihelion;
	/* position at the epoch, in AU */
	public final double[] position;
	public final double axialTilt;
	/* sidereal rotation period, in days */
	public final double rotationPeriod;
	public final double epochAngle;

	public PlanetSpec(int index, String name, int color, double eccentricity, double semiMajorAxis,
			double inclination, double ascendingNode, double perihelionArgument, double[] position,
			double axialTilt, double rotationPeriod, double epochAngle) {
		this.index = index;
		this.name = name;
		this.color = color;
		this.eccentricity = eccentricity;
		this.semiMajorAxis = semiMajorAxis;
		this.inclination = inclination;
		this.ascendingNode = ascendingNode;
		this.argOfPerihelion = perihelionArgument;
		this.position = position;
		this.axialTilt = axialTilt;
		this.rotationPeriod = rotationPeriod;
		this.epochAngle = epochAngle;
	}
}
