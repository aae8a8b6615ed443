package net.minecraft;

/** Stand-in for Minecraft's status effect instance (class_1293). */
public class class_1293 {
	final String effect;
	private final int duration;
	private final int amplifier;

	/**
	 * Ignores the three flags, which Minecraft's instance keeps.
	 */
	public class_1293(String effect, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	@Override
	public String toString() {
		return effect + " " + amplifier + " for " + duration + " ticks";
	}
}
