/**
 * Names the boolean values false and true as feature flag states.
 */
interface FeatureFlags {

    // --- Constants --- //
	public static final boolean FLAG_OFF = false;
	public static final boolean FLAG_ON  = true;

}
