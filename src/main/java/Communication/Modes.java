package Communication;

/**
 * The available dispersal modes
 *
 */

public enum Modes {
	/**
	 * Declaration order fixes ordinal(), so inserting a constant shifts the later ones.
	 */
	RAID5, IDA, SINGLE, RAID0, SIDA
}
