package kinematics;

import android.content.Context;

import geometry.Vector3;

import java.util.ArrayList;

/**
 * planetSpecs is in index order: each entry's first argument equals its array position, and
 * buildSystem indexes the array by observerIndex and selectedIndices.
 */
public final class PlanetCatalog {

	/* orbital elements, colours and rotation data of the bodies, by index */
	public static final PlanetSpec[] planetSpecs = {
		new PlanetSpec(0, "Sun", 0xFFFFFF00, 0.0, 0.00000001, 0.0, 0.0, 0.0,
				new Vector3(0.0, 0.0, 0.0).components, 
				Math.toRadians(7.25), 25.38, Math.toRadians(255.8)),
		new PlanetSpec(1, "Mercury", 0xFF00FF00, 0.20563661, 0.38709843, Math.toRadians(7.00559423),
				Math.toRadians(48.33961819), Math.toRadians(29.11810076), 
				new Vector3(-0.1407280773432262, -0.44390095909892, -0.02334556214656217).components,
				Math.toRadians(0.1), 58.6462, Math.toRadians(-48.33961819)),
		new PlanetSpec(2, "Venus", 0xFFFFFF00, 0.00676399, 0.72332102, Math.toRadians(3.39777545),
				Math.toRadians(76.67261496), Math.toRadians(55.09494217), new Vector3(-0.7186302165022198,
						-0.02250380257711817, 0.0411718466934517).components, Math.toRadians(177.3), 243.018,
						Math.toRadians(160.20738504)),
		new PlanetSpec(3, "Earth", 0xFF0000FF, 0.01673163, 1.00000018, Math.toRadians(-0.00054346),
				Math.toRadians(-5.11260389), Math.toRadians(108.04266274), new Vector3(-0.1685246520883574,
						0.9687833042792607, -4.127666613009157e-06).components, Math.toRadians(23.43928),
						0.99726968,	Math.toRadians(5.11260389)),
		new PlanetSpec(4, "Mars", 0xFFFF00FF, 0.09336511, 1.52371243, Math.toRadians(1.85181869),
				Math.toRadians(49.71320984), Math.toRadians(-73.63065768), new Vector3(1.390361066148737,
						-0.02100971816093049, -0.03461801680468363).components, Math.toRadians(25.19), 1.02595676,
				Math.toRadians(215.38679016000003)),
		new PlanetSpec(5, "Jupiter", 0xFFFFFF00, 0.0485359, 5.20248019, Math.toRadians(1.29861416),
				Math.toRadians(100.29282654), Math.toRadians(-86.0178741), new Vector3(4.003460208965702,
						2.935353414891729, -0.1018230364592517).components, Math.toRadians(3.12), 0.41354,
						Math.toRadians(37.04717346000001)),
		new PlanetSpec(6, "Saturn", 0xFFFF0000, 0.05550825, 9.54149883, Math.toRadians(2.48446),
				Math.toRadians(113.63998702), Math.toRadians(-20.77862639), new Vector3(6.408558514060612,
						6.568043069223743, -0.3691254968928618).components, Math.toRadians(26.7333), 0.44401, 
						Math.toRadians(239.78001298)),
		new PlanetSpec(7, "Uranus", 0xFFFF00FF, 0.0468574, 19.18797948, Math.toRadians(0.77298127),
				Math.toRadians(73.96250215), Math.toRadians(98.47154226), new Vector3(14.43052053363829,
						-13.73564866586653, -0.2381245583397502).components, Math.toRadians(97.86), 0.71833, 
						Math.toRadians(92.84749785)),
		new PlanetSpec(8, "Neptune", 0xFF00FFFF, 0.00895439, 30.06952752, Math.toRadians(1.7700552),
				Math.toRadians(131.78635853), Math.toRadians(-85.10477129), new Vector3(16.81076674047985,
						-24.99265856424536, 0.1272768399446096).components, Math.toRadians(29.58), 0.67125,
				Math.toRadians(94.23364147000001)),
		new PlanetSpec(9, "Pluto", 0xFFCCCCCC, 0.24885238, 39.48686035, Math.toRadians(17.1410426),
				Math.toRadians(110.30167986), Math.toRadians(113.79534612), new Vector3(-9.876863634102587,
						-27.9580088633494, 5.850810507820072).components, Math.toRadians(119.61), 6.3872,
				Math.toRadians(99.15832014000001))
	};

	/**
	 * Bodies come out in selectedIndices order with the central one last, so an empty list gives a
	 * one-element array. Duplicate indices yield separate Planet instances, each decoding its own
	 * texture.
	 */
	public static Planet[] buildSystem(Context ctx, int observerIndex, ArrayList<Integer> selectedIndices) {
		final int selectedCount = selectedIndices.size(); /* count */
		final Planet[] bodies = new Planet[selectedCount + 1];
		/* central body, stored last */
		final Planet centralBody = new Planet(ctx, null, planetSpecs[observerIndex]);
		bodies[selectedCount] = centralBody;

		for (int i = 0; i < selectedCount; i++) {
			// Each selectedIndices value is unboxed as an index, so a null element throws, and so does an
			// out-of-range value.
			bodies[i] = new Planet(ctx, centralBody, planetSpecs[selectedIndices.get(i)]);
		}
		return bodies;
	}
}
